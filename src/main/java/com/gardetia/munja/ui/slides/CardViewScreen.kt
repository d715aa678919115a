/*
 * Shows one selected card from a deck's living slides on a stage, with a horizontally scrolling
 * rail of thumbnails above it. CardViewStage turns the selection into a position in the living
 * list. It hands that card to Rail for highlighting and to Stage, StageArrow and PositionPill for
 * display. Arrows and rail taps only report a slide's own index through onSelect, so the new
 * selection shows up only once the caller feeds it back in state. groupByAct cuts the rail into
 * runs of consecutive cards that share an act.
 */
package com.gardetia.munja.ui.slides

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gardetia.munja.core.slides.Slide
import com.gardetia.munja.core.slides.SlideAct
import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.core.slides.SlideLanguage
import com.gardetia.munja.core.slides.SlidesState
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.slides.export.SlideDocument
import com.gardetia.munja.ui.slides.render.SlideCanvas
import com.gardetia.munja.ui.slides.render.SlidePalette
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.labelMuted
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.poppins

// Card View — one card at a time on a stage with prev/next arrows and a position pill,
// above a rail of mini cards grouped by act to jump anywhere in the period. Selection is
// controlled by the caller through onSelect; onGrid returns to the full grid.

private val RailW = 108.dp        // rail mini-card width
/**
 * Inset applied on both sides of the stage, in width and in height, when sizing the card.
 */
private val StagePad = 18.dp

@Composable
fun CardViewStage(
    deck: SlideDeck,
    state: SlidesState,
    canvas: SlideCanvas,
    onSelect: (Int) -> Unit,
    onGrid: () -> Unit,
) {
    val slides = deck.livingSlides
    // Selection holds a slide's own index, not its list position, so it is matched against
    // it.index. If the selection is not a living slide, indexOfFirst gives -1 and the first living
    // card is shown. For example, with living indices [2, 5, 9], a selection of 5 gives idx 1 and
    // a selection of 4 gives idx 0.
    val idx = slides.indexOfFirst { it.index == state.selection }.let { if (it < 0) 0 else it }
    // Because idx is either 0 or a found position, getOrNull yields null only when the living list
    // is empty.
    val slide = slides.getOrNull(idx)

    Column(Modifier.fillMaxSize()) {
        Rail(deck, slides, slide, canvas, onSelect, onGrid)

        // ── Stage: one card at natural aspect, contained, with edge arrows + pill ──
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // With no living cards, return@Box skips the stage, both arrows and the pill, leaving
            // just this message.
            if (slide == null) {
                Text(
                    "Every card in this period is set aside.",
                    color = muted, fontSize = 15.sp, fontFamily = inter,
                    modifier = Modifier.align(Alignment.Center),
                )
                return@Box
            }

            Stage(deck, slide, canvas)

            // Edge prev / next.
            StageArrow("chevL", Alignment.CenterStart, idx > 0) {
                // The neighbouring position is turned back into a slide index before reporting.
                // With [2, 5, 9] at idx 1, previous sends 2 and next sends 9. The enabled flags
                // stop these lambdas from ever being reachable at the ends.
                onSelect(slides[idx - 1].index)
            }
            StageArrow("chevR", Alignment.CenterEnd, idx < slides.size - 1) {
                onSelect(slides[idx + 1].index)
            }

            // Position pill.
            PositionPill(deck, slide, idx, slides.size, Modifier.align(Alignment.BottomCenter))
        }
    }
}

@Composable
private fun Rail(
    deck: SlideDeck,
    slides: List<Slide>,
    current: Slide?,
    canvas: SlideCanvas,
    onSelect: (Int) -> Unit,
    onGrid: () -> Unit,
) {
    // Built once per deck and shared by every rail thumbnail rather than recomputed per card.
    val ctx = remember(deck) { SlideDocument.contextOf(deck) }
    // Regrouped only when the slides list changes, not on every selection change.
    val groups = remember(slides) { groupByAct(slides) }
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
            .padding(horizontal = 22.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Toggle back to the full grid.
        Column(Modifier.padding(end = 18.dp, bottom = 6.dp)) {
            Text(
                "All cards",
                color = slidesInk, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                fontFamily = inter,
                modifier = Modifier.mjTap { onGrid() }
                    .clayChip(slidesTint, slidesInk, CircleShape).padding(horizontal = 14.dp, vertical = 8.dp),
            )
        }

        // Act-grouped rail of every card.
        for ((act, group) in groups) {
            Column(Modifier.padding(end = 20.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Dot coloured by actInk marks which act the following run belongs to.
                    Box(Modifier.size(8.dp).clip(CircleShape).background(actInk(act)))
                    Spacer(Modifier.width(7.dp))
                    Text(
                        act.display(deck.language),
                        color = labelMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                        fontFamily = poppins, maxLines = 1,
                    )
                }
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    for (s in group) {
                        // Compares slide indices, so the framed thumbnail is the one whose index
                        // matches the card on the stage.
                        val active = current != null && s.index == current.index
                        // Both branches pad by 3dp, so the border sits in space every thumbnail
                        // already reserves. As a result, the rail does not shift width when the
                        // selection moves.
                        val selectionFrame = if (active) {
                            Modifier.border(3.dp, slidesAccent, RoundedCornerShape(11.dp)).padding(3.dp)
                        } else {
                            Modifier.padding(3.dp)
                        }
                        // A tap reports the thumbnail's slide index, the same kind of value
                        // CardViewStage matches against state.selection.
                        Box(Modifier.mjTap { onSelect(s.index) }.then(selectionFrame)) {
                            SlideMini(
                                s, s.title, RailW, canvas, radius = if (active) 12.dp else 7.dp,
                                elevation = 8.dp, context = ctx,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun BoxScope.Stage(deck: SlideDeck, slide: Slide, canvas: SlideCanvas) {
    val ctx = remember(deck) { SlideDocument.contextOf(deck) }
    BoxWithConstraints(
        Modifier.matchParentSize(),
        contentAlignment = Alignment.Center,
    ) {
        // Height left after the inset on top and bottom and a further 44dp. For example, a 500dp
        // stage leaves 500 - 36 - 44 = 420dp. Both sizes are floored at 1dp so a tiny container
        // never yields zero or negative sizes.
        val h = (maxHeight - StagePad * 2 - 44.dp).coerceAtLeast(1.dp)
        val w = (maxWidth - StagePad * 2).coerceAtLeast(1.dp)
        // Takes the width that fits the available height through slideWidthFor, then caps it at
        // the available width, so the card fits in both directions.
        val cardWidth = minOf(slideWidthFor(h), w)
        SlideMini(slide, slide.title, cardWidth, canvas, radius = 20.dp, elevation = 6.dp, context = ctx)
    }
}

@Composable
private fun BoxScope.StageArrow(icon: String, align: Alignment, enabled: Boolean, onClick: () -> Unit) {
    // A disabled arrow is not drawn at all rather than shown dimmed, so the first and last cards
    // show only one arrow.
    if (!enabled) return
    Box(
        Modifier.align(align).padding(8.dp).mjTap { onClick() }
            .clayCard(CircleShape, elevation = 10.dp).size(48.dp),
        contentAlignment = Alignment.Center,
    ) { MIcon(icon, 18.dp, color = muted) }
}

@Composable
private fun PositionPill(deck: SlideDeck, slide: Slide, idx: Int, count: Int, modifier: Modifier) {
    // idx is zero-based, hence the +1 in the label, and count covers living slides only. The act
    // name is looked up with a Marathi flag, while minutesLabel receives the language itself.
    val marathi = deck.language == SlideLanguage.Marathi
    val actName = SlidePalette.actName(slide.act, marathi)
    Text(
        "Card ${idx + 1} of $count · $actName · ${minutesLabel(slide.minutes, deck.language)}",
        color = slidesInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        fontFamily = poppins, maxLines = 1, overflow = TextOverflow.Ellipsis,
        modifier = modifier.padding(bottom = 10.dp)
            .clayChip(slidesTint, slidesInk, CircleShape).padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

/** Consecutive cards grouped by act. */
fun groupByAct(cards: List<Slide>): List<Pair<SlideAct, List<Slide>>> {
    // Each card either joins the last group, when its act matches, or opens a new one. An act that
    // returns after another starts a fresh group, so A, A, B, A gives [A: 2], [B: 1], [A: 1].
    // Empty input yields an empty list.
    val out = mutableListOf<Pair<SlideAct, MutableList<Slide>>>()
    for (s in cards) {
        val last = out.lastOrNull()
        if (last != null && last.first == s.act) last.second.add(s) else out.add(s.act to mutableListOf(s))
    }
    // Copies each group into a read-only list so callers cannot add to the working lists.
    return out.map { it.first to it.second.toList() }
}
