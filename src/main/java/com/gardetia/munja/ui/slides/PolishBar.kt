/*
 * Renders the slide deck's bottom refine bar and the selection pill it can show on its left.
 * PolishBar reads the selected slide and refine status from SlidesState and derives the chip list
 * from the deck and selection. It then lays out one row: mascot or selection pill, an open field,
 * a width-limited set of chips, and a chevron. No state is held here; every tap is handed back
 * through the onOpen, onChip and onClearSelection callbacks.
 */
package com.gardetia.munja.ui.slides

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.core.slides.SlidesState
import com.gardetia.munja.core.slides.SlidesStatus
import com.gardetia.munja.ui.branding.MunjaMascotDisc
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.theme.clayBar
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.clayPressed
import com.gardetia.munja.ui.theme.clayShade
import com.gardetia.munja.ui.theme.faint
import com.gardetia.munja.ui.theme.inputFill
import com.gardetia.munja.ui.theme.labelMuted
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.surfaceWhite
import com.gardetia.munja.ui.theme.inter

/** Refine bar at the bottom of the deck. Tapping the bar opens the refine flow; tapping a chip
 *  sends its label unless a refine is in flight, during which the bar shows the "Rebalancing…"
 *  state. When a card is selected, a selection cap replaces the mascot and the placeholder
 *  targets that card. */
@Composable
fun PolishBar(
    state: SlidesState,
    deck: SlideDeck,
    onOpen: () -> Unit,
    onChip: (String) -> Unit,
    onClearSelection: () -> Unit,
) {
    val selected = state.selectedSlide
    // Keyed on deck and selection, so the chip list is rebuilt only when one of them changes, not
    // on every recomposition such as a status change.
    val chips = remember(deck, selected) { polishChips(deck, selected) }
    // Only the Refining status counts as busy; every other status leaves chip taps live.
    val busy = state.status is SlidesStatus.Refining

    BoxWithConstraints(
        Modifier.fillMaxWidth()
            .clayBar(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp), elevation = 18.dp)
            .height(88.dp)
    ) {
        // Wide bars show up to three chips, narrow ones just one.
        val wide = maxWidth >= 1000.dp
        // take never fails on short lists: five chips at 1200.dp show the first three, at 800.dp
        // only the first, and an empty list shows none.
        val visibleChips = if (wide) chips.take(3) else chips.take(1)
        Row(
            Modifier.fillMaxSize().padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (selected == null) {
                MunjaMascotDisc(size = 40.dp, color = slidesTint, shadowColor = slidesInk, elevation = 8.dp)
            } else {
                // The visible number is index plus one, so a slide at index 2 reads "Card 3 · "
                // followed by its title.
                SelectionCap(
                    title = "Card ${selected.index + 1} · ${selected.title}",
                    subtitle = minutesLabel(selected.minutes, deck.language),
                    onClose = onClearSelection,
                )
            }
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives this field whatever width is left after the leading item, spacers,
            // chips and chevron. Unlike the chips, its tap is not gated on busy.
            Box(
                Modifier.weight(1f)
                    .mjTap { onOpen() }
                    .clayPressed(inputFill, CircleShape)
                    .height(50.dp)
                    .padding(horizontal = 18.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // Order matters here: busy is tested first, so the rebalancing text wins even
                // while a card is selected.
                val placeholder = when {
                    busy -> "Rebalancing your period..."
                    selected != null -> "Change this card..."
                    else -> "Ask Munja to change the whole deck..."
                }
                // Ellipsized to one line so a long placeholder cannot push the chips or the
                // chevron out of the row.
                Text(
                    placeholder,
                    color = if (busy) slidesInk else faint,
                    fontSize = 14.sp, fontFamily = inter,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.width(12.dp))
            // Each chip is capped at 200.dp and ellipsized. While busy it is drawn faint and its
            // tap is swallowed rather than sent to onChip.
            visibleChips.forEach { c ->
                Text(
                    c.label,
                    color = if (busy) faint else labelMuted,
                    fontSize = 12.5.sp, fontFamily = inter, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .widthIn(max = 200.dp)
                        .mjTap { if (!busy) onChip(c.label) }
                        .clayChip(surfaceWhite, clayShade, CircleShape, elevation = 6.dp)
                        .padding(horizontal = 14.dp, vertical = 9.dp),
                )
                // Added after every chip, including the last, so it also forms the gap before the
                // chevron.
                Spacer(Modifier.width(9.dp))
            }
            // A second, fixed 44.dp target that fires the same onOpen as the field.
            Box(
                Modifier.mjTap { onOpen() }.clayPressed(inputFill, CircleShape).size(44.dp),
                contentAlignment = Alignment.Center,
            ) { MIcon("chevU", 16.dp, muted) }
        }
    }
}

/**
 * Pill naming the selected card, with a close button. It is capped at 260.dp so it cannot crowd
 * out the open field.
 */
@Composable
private fun SelectionCap(
    title: String,
    subtitle: String,
    onClose: () -> Unit,
) {
    Row(
        Modifier
            .widthIn(max = 260.dp)
            .clayChip(slidesTint, slidesInk, RoundedCornerShape(18.dp))
            .padding(start = 14.dp, end = 8.dp, top = 9.dp, bottom = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight with fill = false lets the text column shrink so the title ellipsizes inside the
        // 260.dp cap. It never stretches, and the close button stays visible.
        Column(horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f, fill = false)) {
            Text(
                title,
                color = slidesInk,
                fontSize = 12.5.sp,
                fontFamily = inter,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Drawn at 75% of the ink alpha so it reads as secondary to the title.
            Text(
                subtitle,
                color = slidesInk.copy(alpha = 0.75f),
                fontSize = 11.sp,
                fontFamily = inter,
                maxLines = 1,
            )
        }
        Spacer(Modifier.width(8.dp))
        // The 24.dp box around the 12.dp icon enlarges the tap target. PolishBar wires onClose to
        // onClearSelection.
        Box(
            Modifier.mjTap { onClose() }.size(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            MIcon("cross", 12.dp, slidesInk)
        }
    }
}
