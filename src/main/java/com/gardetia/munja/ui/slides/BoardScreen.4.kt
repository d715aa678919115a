package com.gardetia.munja.ui.slides

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.theme.chipLavender
import com.gardetia.munja.ui.theme.clayPressed
import com.gardetia.munja.ui.theme.inputFill
import com.gardetia.munja.ui.theme.labelMuted
import com.gardetia.munja.ui.theme.poppins

// Draws the minute strip: a period label, one weighted segment per living slide,
// a spare segment, and a readout, with a hatch for optional slides.
@Composable
private fun MinuteStrip(
    deck: SlideDeck,
    selectedIndex: Int?,
    onSelect: (Int) -> Unit,
) {
    val slides = deck.livingSlides
    // Coerced to at least 1 so the weight divisions below never divide by zero when both planned
    // and spare seconds are 0.
    val total = (deck.plannedSeconds + deck.spareSeconds).coerceAtLeast(1)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp)
            .height(44.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "${deck.durationMinutes}-minute period",
            color = labelMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            fontFamily = poppins,
        )
        Spacer(Modifier.width(14.dp))
        // The weighted strip itself, in a clay-pressed tray.
        Row(
            modifier = Modifier
                .weight(1f)
                .clayPressed(inputFill, CircleShape)
                .height(20.dp)
                .padding(3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            slides.forEach { slide ->
                key(slide.index) {
                    // Each segment's share of the strip. For example, with 540 planned and 60
                    // spare seconds, total is 600 and a 90-second slide gets 0.15. Zero-length
                    // slides are counted as 1 second so they stay visible and tappable.
                    val animW by animateFloatAsState(
                        targetValue = slide.seconds.coerceAtLeast(1f) / total,
                        animationSpec = tween(240),
                        label = "stripWeight",
                    )
                    val selected = selectedIndex == slide.index
                    // Compose rejects a non-positive weight, so the animated value is floored at
                    // 0.001 and the segment stays a tiny sliver instead.
                    Box(
                        modifier = Modifier
                            .weight(animW.coerceAtLeast(0.001f))
                            .fillMaxHeight()
                            .padding(horizontal = 0.7.dp)
                            .clip(CircleShape)
                            .background(if (selected) slidesAccent else actTint(slide.act))
                            .then(if (slide.optional) Modifier.hatched() else Modifier)
                            .mjTap { onSelect(slide.index) },
                    )
                }
            }
            // Called before the check on spare seconds so this animation state persists while the
            // spare segment is hidden.
            val animSpare by animateFloatAsState(
                targetValue = deck.spareSeconds.toFloat() / total,
                animationSpec = tween(240),
                label = "spareWeight",
            )
            if (deck.spareSeconds > 0) {
                Box(
                    modifier = Modifier
                        .weight(animSpare.coerceAtLeast(0.001f))
                        .fillMaxHeight()
                        .padding(horizontal = 0.7.dp)
                        .clip(CircleShape)
                        .background(chipLavender),
                )
            }
        }
        Spacer(Modifier.width(14.dp))
        Text(
            stripReadout(deck),
            color = slidesInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            fontFamily = poppins, maxLines = 1,
        )
    }
}

/** Diagonal white hatch drawn behind the content; used for optional slides. */
private fun Modifier.hatched(): Modifier = this.drawBehind {
    val gap = 6.dp.toPx()
    val stroke = 1.6.dp.toPx()
    // Starting one height left of the edge lets the first 45° line reach the top-left corner.
    var x = -size.height
    while (x < size.width) {
        drawLine(
            color = Color.White.copy(alpha = 0.75f),
            start = Offset(x, size.height),
            end = Offset(x + size.height, 0f),
            strokeWidth = stroke,
        )
        // Lines are spaced horizontally, not perpendicular to the stroke.
        x += gap
    }
}
