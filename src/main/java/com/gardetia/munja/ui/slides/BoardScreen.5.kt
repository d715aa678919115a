package com.gardetia.munja.ui.slides

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gardetia.munja.core.slides.Slide
import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.core.slides.SlidesState
import com.gardetia.munja.ui.slides.export.SlideDocument
import com.gardetia.munja.ui.slides.render.SlideCanvas

private val GridGap = 16.dp

/**
 * Lays out living cards, then aside slots, then one add-card tile, four per row, all at the same
 * computed width.
 */
@Composable
private fun BoardGrid(
    deck: SlideDeck,
    state: SlidesState,
    canvas: SlideCanvas,
    onSelect: (Int) -> Unit,
    onOpenCard: (Int) -> Unit,
    onCardMenu: (Int) -> Unit,
    onMinutes: (Int) -> Unit,
    onBringBack: (Int) -> Unit,
    onAddCard: () -> Unit,
) {
    // Keyed on deck, so the document context is rebuilt only when a different deck instance
    // arrives, not on every selection change.
    val context = remember(deck) { SlideDocument.contextOf(deck) }
    val cards = deck.livingSlides
    val asides = deck.asideSlides
    // For example, at maxWidth 400.dp each tile is (400 - 44 - 48) / 4 = 77.dp wide.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Four tiles per row, after the 22.dp padding on both sides and the gaps between them.
        val width = (maxWidth - 44.dp - GridGap * 3) / 4
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(GridGap),
        ) {
            // The trailing null stands for the add-card tile, placed after the cards and asides.
            val tiles = cards + asides + listOf<Slide?>(null)
            // The last row may hold fewer than four tiles; the add tile is always the final one.
            for (row in tiles.chunked(4)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(GridGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The column index feeds splitWithNext: a paired card in column 3 is not
                    // split, because its partner wraps to the next row.
                    for ((column, slide) in row.withIndex()) {
                        when {
                            slide == null -> AddTile(width, onAddCard)
                            // Callbacks are remembered per slide so each tile keeps a stable
                            // lambda across recompositions.
                            slide.aside -> AsideSlot(
                                slide, width, deck.language, remember(onBringBack, slide) { { onBringBack(slide.index) } },
                            )
                            else -> BoardCard(
                                slide = slide,
                                deck = deck,
                                width = width,
                                canvas = canvas,
                                context = context,
                                selected = state.selection == slide.index,
                                updated = slide.index in state.updatedSlides,
                                splitWithNext = slide.pairedWithNext && column < 3,
                                onSelect = remember(onSelect, slide) { { onSelect(slide.index) } },
                                onOpenCard = remember(onOpenCard, slide) { { onOpenCard(slide.index) } },
                                onCardMenu = remember(onCardMenu, slide) { { onCardMenu(slide.index) } },
                                onMinutes = remember(onMinutes, slide) { { onMinutes(slide.index) } },
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}
