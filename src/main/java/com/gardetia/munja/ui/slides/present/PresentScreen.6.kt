/*
 * Draws the overlay shown while presenting: a translucent scrim over the parent, a full-width
 * paper panel with a summary line, a horizontally scrolling filmstrip, an optional trim offer and
 * a row of action pills. All content is read from the passed PresentRun and SlideDeck, and every
 * choice is reported back through the callbacks. The overlay keeps only a remembered canvas, a
 * cached deck context and the strip's scroll position. The scrim and the panel each have their own
 * tap handler, onBack and onPanelTap.
 */
package com.gardetia.munja.ui.slides.present

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.ui.slides.export.SlideDocument
import com.gardetia.munja.ui.slides.render.rememberSlideCanvas
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.poppins

// --- Palette ---
private val PresentPaper = Color(0xFFFFFDF7)
private val PresentQuiet = Color(0xFF6B6560)
/**
 * Alpha 0.45 keeps the scrim partly transparent, so whatever lies beneath the overlay stays
 * visible.
 */
private val PresentScrim = Color(0xFF241F1A).copy(alpha = 0.45f)
private val SlidesAmberInk = Color(0xFFB36200)
private val SlidesAmberTint = Color(0xFFFFF0DC)

// Overlay with the filmstrip of cards and aside slides, the optional trim offer and the action pills.
@Composable
private fun BoxScope.JumpStrip(
    run: PresentRun,
    deck: SlideDeck,
    showTrim: Boolean,
    paceHidden: Boolean,
    onPanelTap: () -> Unit,
    onJumpTo: (Int) -> Unit,
    onAsideTap: (Int) -> Unit,
    onTrimSet: (Int) -> Unit,
    onKeepAll: () -> Unit,
    onTogglePace: () -> Unit,
    onBack: () -> Unit,
    onEndPeriod: () -> Unit,
) {
    // One canvas is created here and passed to every filmstrip card.
    val canvas = rememberSlideCanvas()
    // The context is keyed on the deck's id, language, grade and subject, so it is rebuilt only
    // when one of those changes; other deck changes reuse the cached value.
    val context =
        remember(deck.id, deck.language, deck.grade, deck.subject) {
            SlideDocument.contextOf(deck)
        }
    // Reading the candidate into a local val lets the null check below smart-cast it, so
    // trim.title and trim.savesMinutes can be used without further checks.
    val trim = run.trimCandidate
    // matchParentSize needs BoxScope, which is why this composable is declared as a BoxScope
    // extension.
    Box(
        Modifier
            .matchParentSize()
            .background(PresentScrim)
            .swallowTaps(onBack),
        contentAlignment = Alignment.Center
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(PresentPaper)
                .swallowTaps(onPanelTap)
                .padding(vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                run.jumpStrip().line(),
                color = PresentQuiet,
                fontFamily = inter,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(14.dp))
            // The padding comes after horizontalScroll, so it is applied to the scrolled content
            // and the first and last cards can scroll fully into view.
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A card is marked selected when its index equals run.currentIndex, so at most one
                // lesson card is highlighted per index.
                run.cards.forEach { slide ->
                    FilmstripCard(
                        slide = slide,
                        selected = slide.index == run.currentIndex,
                        aside = false,
                        canvas = canvas,
                        context = context,
                        onTap = { slideTap(onJumpTo, slide) }
                    )
                }
                // Set-aside slides always follow the lesson cards, are never marked selected, and
                // their taps go to onAsideTap instead of onJumpTo.
                run.aside.forEach { slide ->
                    FilmstripCard(
                        slide = slide,
                        selected = false,
                        aside = true,
                        canvas = canvas,
                        context = context,
                        onTap = { asideTap(onAsideTap, slide) }
                    )
                }
            }
            // Trim offer, shown only when requested and a candidate exists.
            if (showTrim && trim != null) {
                Spacer(Modifier.height(16.dp))
                Row(
                    Modifier
                        .padding(horizontal = 20.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(SlidesAmberTint)
                        .padding(horizontal = 18.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The overrun is shown exactly as run.overrunMinutes holds it, with no
                    // rounding or formatting here.
                    Text(
                        "Running ${run.overrunMinutes} min over.",
                        color = SlidesAmberInk,
                        fontFamily = poppins,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.width(14.dp))
                    // This pill names the candidate and its saving; tapping it hands the same trim
                    // object to onTrimSet through trimTap.
                    StripPill(
                        "Set aside ${trim.title} · saves ${trim.savesMinutes}",
                        accent = true,
                        onTap = { trimTap(onTrimSet, trim) }
                    )
                    Spacer(Modifier.width(10.dp))
                    // "Keep it all" calls onKeepAll directly and does not pass the candidate
                    // along.
                    StripPill("Keep it all", accent = false, onTap = onKeepAll)
                }
            }
            Spacer(Modifier.height(16.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This pill uses the same onBack callback as the scrim behind the panel.
                StripPill("Back to the lesson", accent = false, onTap = onBack)
                // The label shows the opposite of the current paceHidden state; the actual flip
                // happens in onTogglePace.
                StripPill(
                    if (paceHidden) "Show the pace line" else "Hide the pace line",
                    accent = false,
                    onTap = onTogglePace
                )
                StripPill("End the period", accent = false, onTap = onEndPeriod)
            }
        }
    }
}
