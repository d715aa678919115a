/*
 * Draws a fixed-height strip pinned to the bottom-left of the caller's Box, with an act label and
 * a position counter in one row and an optional pace hairline. The caller hands over its BoxScope
 * so the band can align itself from outside that Box's content lambda. Act text and colour come
 * from SlidePalette, and pace and paceCount pass unchanged to PaceHairline.
 */
package com.gardetia.munja.ui.slides.present

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.slides.Slide
import com.gardetia.munja.ui.slides.render.SlidePalette
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.poppins

// Warm-neutral band fill and its default ink.
private val PresentBand = Color(0xFFF5EFE3)
/**
 * Always used for the counter, and for the act label whenever the slide or its act is null.
 */
private val PresentBandInk = Color(0xFF9A9384)
internal val BandHeight = 40.dp

/**
 * The bottom band over the stage foot: a warm-neutral bar showing the act
 * name (left) and the slide position (right).
 */
@Composable
internal fun BottomBand(
    scope: BoxScope,
    dark: Boolean,
    slide: Slide?,
    index: Int,
    total: Int,
    pace: Float,
    paceCount: Int,
    showHairline: Boolean,
) {
    // Bringing the BoxScope into receiver position is what makes Modifier.align below resolve
    // against the caller's Box.
    with(scope) {
    Box(
        modifier = Modifier
            .align(Alignment.BottomStart)
            .fillMaxWidth()
            .height(BandHeight)
            .background(PresentBand),
    ) {
        // Inside the 40dp band, 6dp vertical padding leaves 28dp for the centred text.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 18.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Act name in the current slide's act colour; without an act it
            // falls back to the band ink.
            Text(
                text = slide?.act?.let { SlidePalette.actName(it, dark) }.orEmpty(),
                modifier = Modifier.weight(1f),
                color = slide?.act?.let { Color(SlidePalette.actInk(it)) } ?: PresentBandInk,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = poppins,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Because the label has weight(1f), it takes only the width left after this gap and
            // the counter, so a long act name is ellipsised rather than pushing the counter out.
            Spacer(Modifier.width(12.dp))
            // Values print as passed, so index 3 and total 12 show "3 / 12" with no shift from
            // zero-based.
            Text(
                text = "$index / $total",
                color = PresentBandInk,
                fontSize = 13.sp,
                fontFamily = inter,
            )
        }
        // Pace hairline along the band's base, drawn only when enabled.
        if (showHairline) {
            // This align uses the band Box's own scope, so the hairline sits on the band's bottom
            // edge.
            PaceHairline(pace, paceCount, Modifier.align(Alignment.BottomStart))
        }
    }
    }
}
