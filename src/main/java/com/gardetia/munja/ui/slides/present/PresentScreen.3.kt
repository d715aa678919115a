/*
 * Keeps present-mode state in separate MutableState holders and reads or writes them only through
 * small accessor functions. openStrip and closeStrip run the strip shown between slides: opening
 * records whether the current run offers a trim, and closing answers that trim on the run and
 * moves the slide index on by one. endPeriod sets the ended flag and finishes the run.
 * KeepScreenOn holds the screen awake while the view sits in a dialog window. TopBand draws the
 * header band, with a dot tinted by the current slide's act.
 */
package com.gardetia.munja.ui.slides.present

import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindowProvider
import com.gardetia.munja.core.slides.Slide
import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.ui.slides.render.SlidePalette
import com.gardetia.munja.ui.theme.inter

// Present mode: the Compose layer of the slide player.

// ---- palette & metrics ----

private val PresentBand = Color(0xFFF5EFE3)
private val PresentBandInk = Color(0xFF9A9384)
private val PresentRule = Color(0xFFE4DCCB)

/** Fixed top band height. */
val BandHeight = 40.dp

/**
 * Every accessor below goes straight through .value with no checks or clamping, and a write
 * recomposes any composable that read the same holder.
 */
private fun readRun(state: MutableState<PresentRun>): PresentRun = state.value

internal fun writeRun(state: MutableState<PresentRun>, value: PresentRun) {
    state.value = value
}

internal fun readPresenting(state: MutableState<Boolean>): Boolean = state.value
internal fun writePresenting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readEnded(state: MutableState<Boolean>): Boolean = state.value
private fun writeEnded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readStripVisible(state: MutableState<Boolean>): Boolean = state.value
private fun writeStripVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTrimPending(state: MutableState<Boolean>): Boolean = state.value
private fun writeTrimPending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStripTick(state: MutableState<Int>): Int = state.value
private fun writeStripTick(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun readPaused(state: MutableState<Boolean>): Boolean = state.value
private fun writePaused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readPeriod(state: MutableState<Int>): Int = state.value
internal fun writePeriod(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun readSlideIndex(state: MutableState<Int>): Int = state.value
internal fun writeSlideIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun readPendingSlide(state: MutableState<Int?>): Int? = state.value

// ---- strip ----

/**
 * Open the strip. The trim prompt is pending whenever the run currently
 * offers a trim.
 */
internal fun openStrip(
    run: MutableState<PresentRun>,
    trimPending: MutableState<Boolean>,
    stripVisible: MutableState<Boolean>,
    stripTick: MutableState<Int>,
) {
    // The trim flag is copied from the run when the strip opens, so a later change to offersTrim
    // while the strip is showing is not seen until the next open.
    writeTrimPending(trimPending, readRun(run).offersTrim)
    writeStripVisible(stripVisible, true)
    // The tick rises on every open, even when the strip is already visible, so each opening gets a
    // fresh value; for example, 3 becomes 4.
    writeStripTick(stripTick, readStripTick(stripTick) + 1)
}

/** Close the strip, answering a pending trim prompt first. */
internal fun closeStrip(
    trimPending: MutableState<Boolean>,
    run: MutableState<PresentRun>,
    stripVisible: MutableState<Boolean>,
    slideIndex: MutableState<Int>,
) {
    // The run is given the trim answer only while a prompt is pending, and this happens before the
    // strip hides and the index moves, so a later close without a new open does not answer twice.
    if (readTrimPending(trimPending)) {
        writeRun(run, readRun(run).trimAnswered())
        writeTrimPending(trimPending, false)
    }
    writeStripVisible(stripVisible, false)
    // Every close advances the index by one with no upper bound here; for example, slide 4 becomes
    // 5, even when no trim was pending.
    writeSlideIndex(slideIndex, readSlideIndex(slideIndex) + 1)
}

private fun endPeriod(
    ended: MutableState<Boolean>,
    run: MutableState<PresentRun>,
    finished: Boolean,
) {
    // The ended flag takes whatever finished holds, but the run is finished in either case.
    writeEnded(ended, finished)
    writeRun(run, readRun(run).finish())
}

@Composable
private fun KeepScreenOn() {
    val view = LocalView.current
    DisposableEffect(view) {
        // A window is found only when the view's parent is a DialogWindowProvider; otherwise
        // window is null, and neither the flag nor its clearing happens.
        val parent = view.parent
        val window = (parent as? DialogWindowProvider)?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The flag is cleared when the effect leaves composition or when the view key changes and
        // the effect restarts.
        onDispose {
            if (window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }
}

/**
 * Makes the element clickable without any indication, running [onTap].
 */
private fun Modifier.swallowTaps(onTap: () -> Unit = {}): Modifier = composed {
    // remember keeps one interaction source across recompositions, and indication null removes any
    // ripple or highlight on tap.
    val interaction = remember { MutableInteractionSource() }
    this.clickable(interactionSource = interaction, indication = null, onClick = onTap)
}

// ---- chrome ----

@Composable
internal fun TopBand(scope: BoxScope, deck: SlideDeck, slide: Slide?) {
    // The BoxScope is passed in so that align can be called through with(scope) from outside the
    // Box's own lambda.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = with(scope) { Modifier.align(Alignment.TopStart) }
            .fillMaxWidth()
            .height(BandHeight)
            .background(PresentBand)
            .padding(horizontal = 18.dp),
    ) {
        // dot takes the current slide's act color
        val accent = slide?.act?.let { Color(SlidePalette.actInk(it)) } ?: PresentRule
        Box(
            modifier = Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(accent),
        )
        Spacer(modifier = Modifier.width(10.dp))
        // The title and grade share one line and are cut with an ellipsis when they don't fit.
        Text(
            text = "${deck.title} · Class ${deck.grade}",
            color = PresentBandInk,
            fontFamily = inter,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
