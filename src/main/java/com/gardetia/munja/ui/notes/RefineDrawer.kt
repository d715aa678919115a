/*
 * Shows the refine workspace as a bottom sheet over a dimmed backdrop. It slides in and out on one
 * shared `progress` value, and stays composed until the closing slide ends. Its local state is the
 * `present` flag, that progress value, a per-set text draft and the clarify card being answered.
 * Chips, typed text, transcript answers and an incoming `pendingAsk` all end in the caller's
 * `onScope`, `onAsk` or `onLadder` callbacks, through `tap` or directly.
 */
package com.gardetia.munja.ui.notes

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.gardetia.munja.core.notes.NoteSet
import com.gardetia.munja.core.notes.NoteVersion
import com.gardetia.munja.core.notes.NotesState
import com.gardetia.munja.core.notes.NotesStatus
import com.gardetia.munja.core.notes.RefineScope
import com.gardetia.munja.ui.common.mjEaseOutBack
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.notes.render.NotePageRenderer
import com.gardetia.munja.ui.theme.clayBar

/**
 * The refine workspace: a bottom drawer with a transcript, a chip palette
 * and direct input. On wide screens the current page strip sits beside it.
 */
@Composable
fun RefineDrawer(
    open: Boolean,
    state: NotesState,
    set: NoteSet,
    renderer: NotePageRenderer,
    undoable: NoteVersion?,
    pendingAsk: String?,
    onPendingConsumed: () -> Unit,
    onClose: () -> Unit,
    onVersions: () -> Unit,
    onScope: (RefineScope?) -> Unit,
    onAsk: (String) -> Unit,
    onLadder: (chipLabel: String, question: String, options: List<String>) -> Unit,
    onUndo: () -> Unit,
) {
    if (open) {
        // Back is intercepted only while `open` is true, so during the closing slide the back
        // press goes elsewhere.
        BackHandler { onClose() }
    }
    // Stay mounted through the dismiss slide so it animates out, not vanishes.
    var present by remember { mutableStateOf(open) }
    // Progress is 1 when fully shown and 0 when fully off screen, and it starts at its end value
    // so a drawer composed already open does not replay the entrance. The ease-out-back curve can
    // push it past 1, which is why every reader clamps it.
    val progress = remember { Animatable(if (open) 1f else 0f) }
    // The pending instruction draft is per-set.
    var draft by rememberSaveable(set.id) { mutableStateOf("") }
    // The clarify-ladder card being answered (option → precise instruction).
    var ladder by remember { mutableStateOf<RefineChip?>(null) }

    // Keyed on `open`, so toggling mid-slide cancels the running effect and the new `animateTo`
    // continues from the current value.
    LaunchedEffect(open) {
        if (open) {
            present = true
            progress.animateTo(1f, tween(360, easing = mjEaseOutBack))
        } else {
            progress.animateTo(0f, tween(200, easing = EaseInOutCubic))
            // This runs only after the slide completes; reopening mid-close cancels it, and the
            // new effect sets `present` back to true.
            present = false
        }
    }
    // Nothing below is composed while hidden, including chip computation and the pending-ask
    // handling.
    if (!present) return

    // The chips are rebuilt only when pages, grade or current page change.
    val chips = remember(set.pages, set.grade, state.currentPage) {
        palette(set, state.currentPage)
    }
    // A pending ask that matches a chip label taps that chip; otherwise it is
    // sent as a plain instruction.
    LaunchedEffect(pendingAsk) {
        // A null ask does nothing and is not consumed.
        val text = pendingAsk ?: return@LaunchedEffect
        val chip = chips.find { it.label == text }
        if (chip != null) tap(chip, onScope, onAsk, onLadder, { ladder = it })
        else onAsk(text)
        // Consuming after dispatch lets the caller clear the ask. Because the effect is keyed on
        // the value, the same string delivered twice without a clear in between would not run
        // again.
        onPendingConsumed()
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The sheet is capped in height; the page strip only shows when wide.
        val maxH = minOf(DrawerMaxHeight, maxHeight * 0.66f)
        // `graphicsLayer` translation is in pixels, so the height is converted once here.
        val maxHPx = with(LocalDensity.current) { maxH.toPx() }
        val wide = maxWidth >= StripFromWidth

        // The backdrop darkens up to 30% black with progress, and a tap anywhere on it closes the
        // drawer.
        Box(
            Modifier
                .matchParentSize()
                .graphicsLayer { alpha = progress.value.coerceIn(0f, 1f) * 0.30f }
                .background(Color.Black)
                .mjTap { onClose() },
        )
        // At progress 0 the sheet is pushed down by its full height, off screen; at 1 it sits in
        // place. With a 400px sheet, progress 0.5 shifts it down by 200px.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .imePadding()
                .graphicsLayer { translationY = (1f - progress.value.coerceIn(0f, 1f)) * maxHPx }
                .swallowTaps()
                .clayBar(DrawerShape, shadowElevation = 22.dp)
                .fillMaxWidth()
                .height(maxH)
                .padding(horizontal = 22.dp, vertical = 16.dp),
        ) {
            Row(Modifier.fillMaxSize()) {
                if (wide) {
                    CurrentPageStrip(state, set, renderer)
                    Spacer(Modifier.width(20.dp))
                }
                Column(Modifier.weight(1f).fillMaxHeight()) {
                    DrawerHeader(set.title, onVersions, onClose)
                    Spacer(Modifier.height(12.dp))
                    Transcript(
                        state = state,
                        version = undoable,
                        modifier = Modifier.weight(1f),
                        onAnswer = { option ->
                            val tapped = ladder
                            ladder = null
                            onAsk(tapped?.answerToInstruction?.invoke(option) ?: option)
                        },
                        onUndo = onUndo,
                    )
                    Spacer(Modifier.height(10.dp))
                    // While a refine is running, chip taps and submits are ignored.
                    val refining = state.status is NotesStatus.Refining
                    Palette(
                        chips = chips,
                        busy = refining,
                        onChip = { chip ->
                            if (!refining) {
                                tap(chip, onScope, onAsk, onLadder, { ladder = it })
                            }
                        },
                    )
                    Spacer(Modifier.height(12.dp))
                    InputRow(
                        value = draft,
                        refineScope = state.refineScope,
                        currentPage = state.currentPage,
                        busy = refining,
                        onValueChange = { draft = it.take(200) },
                        onScope = onScope,
                        onSubmit = {
                            val text = draft.trim()
                            if (!refining && text.isNotEmpty()) {
                                // Sending typed text also drops any open clarify card, and the
                                // draft is cleared only when something is actually sent.
                                draft = ""
                                ladder = null
                                onAsk(text)
                            }
                        },
                    )
                }
            }
        }
    }
}

// ── Palette ────────────────────────────────────────────────────────────

private val BarFraction = 0.34f
private const val CONTENT = "Content"
private const val LANGUAGE = "Language"
private const val VISUALS = "Visuals"
private val PaletteGroups = listOf(LANGUAGE, VISUALS, CONTENT)

// ── Layout gates ───────────────────────────────────────────────────────

private val DrawerShape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
private val DrawerMaxHeight = 460.dp
private val PageStripWidth = 158.dp

/**
 * This is a symmetric cubic curve that is slow at both ends; it is used for the shorter 200ms
 * close slide.
 */
private val EaseInOutCubic = CubicBezierEasing(0.65f, 0f, 0.35f, 1f)
/**
 * The page strip appears at this width or more; exactly 900dp counts as wide.
 */
private val StripFromWidth = 900.dp
