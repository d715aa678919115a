package com.gardetia.munja.ui.slides

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.core.slides.SlidesLimits
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.clayPressed
import com.gardetia.munja.ui.theme.faint
import com.gardetia.munja.ui.theme.inputFill
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.textInk

/** Round key that shows a dash when filled and a plus otherwise; tappable only when active. */
@Composable
private fun MinuteKey(filled: Boolean, active: Boolean, onClick: () -> Unit) {
    // An inactive key ignores taps and draws its mark in the faint colour, matching the active
    // flag.
    Box(
        modifier = Modifier
            .mjTap(enabled = active, onClick = onClick)
            .clayPressed(fill = inputFill, shape = CircleShape)
            .size(52.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A filled key shows a short, round-ended bar instead of the plus icon.
        if (filled) {
            Box(
                modifier = Modifier
                    .width(17.dp)
                    .height(2.5.dp)
                    .clip(CircleShape)
                    .background(if (active) slidesInk else faint)
            )
        } else {
            MIcon("plus", size = 19.dp, tint = if (active) slidesInk else faint)
        }
    }
}

/** RetimeSheet — re-pick the duration for an existing deck. */
@Composable
private fun RetimeSheet(deck: SlideDeck, onClose: () -> Unit, onRetime: (Int) -> Unit) {
    Sheet(maxHeight = 460.dp, onClose = onClose) {
        Text(
            "How long have you got?",
            color = textInk,
            fontFamily = baloo,
            fontWeight = FontWeight.Bold,
            fontSize = 21.sp
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "I'll re-plan the period for the new length and say what changed. The version you have now is kept.",
            color = muted,
            fontFamily = inter,
            fontSize = 13.sp,
            lineHeight = 18.sp
        )
        Spacer(Modifier.height(16.dp))
        // The chips scroll sideways rather than wrapping, so a long list of options stays on one
        // line.
        Row(
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(vertical = 4.dp),
            horizontalArrangement = slidesChipGap,
            verticalAlignment = Alignment.Top
        ) {
            // 80 is added after the standard duration options, so it always shows as the last
            // chip.
            for (min in SlidesLimits.DURATION_OPTIONS + 80) {
                SlidesChoiceChip("$min min", selected = min == deck.durationMinutes) {
                    // Tapping the chip for the deck's current length does nothing, so a re-plan
                    // only starts when the duration actually changes.
                    if (min != deck.durationMinutes) onRetime(min)
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        // Alignment.End uses the column scope that the Sheet content runs in, which puts the
        // button at the right edge.
        SlidesGhostText("Not now", onClick = onClose, modifier = Modifier.align(Alignment.End))
    }
}
