package com.gardetia.munja.ui.slides

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.slides.Slide
import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.core.slides.SlidesLimits
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.textInk

/**
 * Sheet for moving a card to a new position. onMove gets a 1-based position from 1 to cardCount
 * and is never called with the card's current position.
 */
@Composable
private fun MoveToSheet(
    slide: Slide,
    cardCount: Int,
    onClose: () -> Unit,
    onMove: (Int) -> Unit,
) {
    Sheet(height = 420.dp, onClose = onClose) {
        Text(
            "Where should card ${slide.index + 1} go?",
            color = textInk,
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = baloo,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "Munja re-balances the minutes around it and tells you what moved.",
            color = muted,
            fontSize = 13.sp,
            fontFamily = inter,
            lineHeight = 18.sp,
        )
        Spacer(Modifier.height(16.dp))
        Row(
            horizontalArrangement = slidesChipGap,
            verticalAlignment = Alignment.Top,
            modifier = Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 4.dp),
        ) {
            // Chips use 1-based positions to match the prompt. A cardCount of 0 gives an empty
            // row, and horizontal scroll lets long decks fit.
            for (i in 1..cardCount) {
                SlidesChoiceChip(label = "$i", selected = i == slide.index + 1) {
                    // Tapping the chip for the current position does nothing.
                    if (i != slide.index + 1) onMove(i)
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        SlidesGhostText("Not now", modifier = Modifier.align(Alignment.End), onClick = onClose)
    }
}

/**
 * Sheet for changing a card's length in 60-second steps. onSeconds gets the new total in seconds,
 * not minutes.
 */
@Composable
private fun MinutesSheet(
    slide: Slide,
    deck: SlideDeck,
    onClose: () -> Unit,
    onSeconds: (Int) -> Unit,
) {
    // The ceiling depends on the block type, so cards of different types can reach different
    // lengths.
    val max = SlidesLimits.maxSecondsFor(slide.blockType)
    Sheet(height = 400.dp, onClose = onClose) {
        Text(
            "How long is card ${slide.index + 1}?",
            color = textInk,
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = baloo,
        )
        Spacer(Modifier.height(18.dp))
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        ) {
            // Minus key: one minute shorter, never below a minute.
            MinuteKey(true, slide.seconds > 60) {
                onSeconds(slide.seconds - 60)
            }
            Text(
                minutesLabel(slide.minutes, deck.language),
                color = slidesInk,
                fontSize = 40.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = baloo,
                textAlign = TextAlign.Center,
                modifier = Modifier.widthIn(min = 150.dp),
            )
            // Plus key: one minute longer, up to the block type's ceiling.
            MinuteKey(false, slide.seconds < max) {
                onSeconds(slide.seconds + 60)
            }
        }
        Spacer(Modifier.height(12.dp))
        // This readout is for the whole deck, not just this card.
        Text(
            stripReadout(deck),
            color = muted,
            fontSize = 13.sp,
            fontFamily = inter,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )
        Spacer(Modifier.height(18.dp))
        SlidesGhostText("Done", modifier = Modifier.align(Alignment.End), onClick = onClose)
    }
}
