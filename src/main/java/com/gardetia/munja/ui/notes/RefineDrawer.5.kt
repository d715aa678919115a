/*
 * Draws two private pieces of the notes refine drawer: an animated track shown while a refine is
 * pending, and a palette that lays out chips under group labels. PendingTrack turns one float from
 * an infinite transition into a layer translation. Palette walks the file-level group list,
 * filters the given chips for each group and reports taps through onToggle, keeping no state
 * besides each row's scroll position.
 */
package com.gardetia.munja.ui.notes

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.theme.clayGradient
import com.gardetia.munja.ui.theme.clayPressed
import com.gardetia.munja.ui.theme.faint
import com.gardetia.munja.ui.theme.inputFill
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.labelMuted
import com.gardetia.munja.ui.theme.notesAccent
import com.gardetia.munja.ui.theme.notesGradShade
import com.gardetia.munja.ui.theme.notesInk
import com.gardetia.munja.ui.theme.surfaceWhite

/**
 * Sets both which chip groups appear and the order of their rows; it must be assigned before
 * Palette first composes, since reading a lateinit property earlier throws.
 */
private lateinit var PaletteGroups: List<String>

@Composable
private fun PendingTrack() {
    val inf = rememberInfiniteTransition(label = "refining")
    // With RepeatMode.Reverse, t runs from 0 to 1 over 1100 ms and then back, so the bar sweeps
    // right and then left instead of jumping back to the start.
    val t by inf.animateFloat(0f, 1f, infiniteRepeatable(tween(1100, easing = LinearEasing), RepeatMode.Reverse), label = "refiningSlide")
    Box(Modifier.fillMaxWidth().height(6.dp).clayPressed(surfaceWhite, CircleShape)) {
        // The bar is 34% of the track: on a 300 px track it is 102 px wide, and at t = 1 it shifts
        // about 198 px so its right edge meets the track's end. Translating in graphicsLayer
        // changes only drawing, so frames skip measure and layout.
        Box(
            Modifier.fillMaxWidth(0.34f).fillMaxHeight()
                // moves the bar from the track's left edge to its right edge ((1 - 0.34) / 0.34)
                .graphicsLayer { translationX = t * size.width * 1.9411764f }
                .clayGradient(notesAccent, notesInk, notesAccent, notesGradShade, CircleShape, 0.dp),
        )
    }
}

@Composable
private fun Palette(selected: List<RefineChip>, single: Boolean, onToggle: (RefineChip) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(7.dp), horizontalAlignment = Alignment.Start) {
        // Duplicate group names give duplicate rows, and a group with no matching chip still shows
        // its label beside an empty row.
        PaletteGroups.forEach { group ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(group, modifier = Modifier.width(64.dp), color = labelMuted, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter)
                // weight(1f) gives each row whatever width the 64 dp label leaves, and each row
                // scrolls on its own.
                Row(
                    modifier = Modifier.weight(1f).horizontalScroll(rememberScrollState()).padding(vertical = 3.dp),
                    horizontalArrangement = notesChipGap,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Chips whose group is not in the list never appear. A tap only calls
                    // onToggle, so the palette changes only when the parent passes a new list.
                    // When single is true, every chip uses the fainter colour.
                    selected.filter { it.group == group }.forEach { chip ->
                        Text(
                            chip.label,
                            modifier = Modifier.mjTap { onToggle(chip) }.clayPressed(inputFill, CircleShape).padding(horizontal = 13.dp, vertical = 8.dp),
                            color = if (single) faint else labelMuted,
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = inter,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}
