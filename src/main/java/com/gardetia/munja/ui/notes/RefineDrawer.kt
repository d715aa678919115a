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
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.notes.NoteSet
import com.gardetia.munja.core.notes.NoteVersion
import com.gardetia.munja.core.notes.NotesLimits
import com.gardetia.munja.core.notes.NotesState
import com.gardetia.munja.core.notes.NotesStatus
import com.gardetia.munja.core.notes.RefineScope
import com.gardetia.munja.core.notes.RefineTurn
import com.gardetia.munja.ui.branding.MunjaMascotDisc
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjEaseOutBack
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.notes.render.NotePageRenderer
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.chipLavender
import com.gardetia.munja.ui.theme.clayBar
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.clayGradient
import com.gardetia.munja.ui.theme.clayNotesCta
import com.gardetia.munja.ui.theme.clayPressed
import com.gardetia.munja.ui.theme.clayShade
import com.gardetia.munja.ui.theme.faint
import com.gardetia.munja.ui.theme.inputFill
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.labelMuted
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.notesAccent
import com.gardetia.munja.ui.theme.notesGradShade
import com.gardetia.munja.ui.theme.notesInk
import com.gardetia.munja.ui.theme.notesTint
import com.gardetia.munja.ui.theme.poppins
import com.gardetia.munja.ui.theme.surfaceWhite
import com.gardetia.munja.ui.theme.textInk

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
    onScope: (RefineScope) -> Unit,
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
    val ladderState = remember { mutableStateOf<RefineChip?>(null) }
    var ladder by ladderState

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
        if (chip != null) tap(onScope, onAsk, onLadder, ladderState, chip)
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
                .clayBar(DrawerShape, elevation = 22.dp)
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
                        onRefine = { option ->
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
                        refining = refining,
                        onTap = { chip ->
                            if (!refining) {
                                tap(onScope, onAsk, onLadder, ladderState, chip)
                            }
                        },
                    )
                    Spacer(Modifier.height(12.dp))
                    InputRow(
                        value = draft,
                        scope = state.refineScope,
                        currentPage = state.currentPage,
                        busy = refining,
                        onValueChange = { draft = it.take(NotesLimits.MAX_INSTRUCTION) },
                        onScopeChange = onScope,
                        onSend = {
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

/*
 * Builds parts of a drawer for refining a note set in Compose: a chip tap handler, a strip showing
 * the current page, and a header row. The tap handler sends a chip down one of two paths. It
 * either opens a follow-up question and records the chip in the shared pendingChip state, or it
 * sends the instruction and clears that state. The strip reads the current page from NotesState
 * and the page count from NoteSet. The header passes its clicks on to the caller's lambdas.
 */
// Applies the chip's scope, then either asks its follow-up question or sends its instruction directly.
private fun tap(onScope: (RefineScope) -> Unit, onInstruction: (String) -> Unit, onQuestion: (String, String, List<String>) -> Unit, pendingChip: MutableState<RefineChip?>, chip: RefineChip) {
    // The scope is applied before the branch, so both the question path and the instruction path
    // run with the chip's scope already set.
    chip.scope?.let { onScope(it) }
    // Both conditions are needed, so a chip with options but no question sends its instruction
    // directly.
    if (chip.options.isNotEmpty() && chip.question != null) {
        // Keeps the chip whose question is open; the other branch sets this to null, so at most
        // one chip is ever pending.
        pendingChip.value = chip
        onQuestion(chip.label, chip.question, chip.options)
    } else {
        pendingChip.value = null
        onInstruction(chip.instruction)
    }
}

@Composable private fun CurrentPageStrip(s: NotesState, set: NoteSet, renderer: NotePageRenderer) {
    // Gives a 1-based number, using currentPage when there is no current note page; for example,
    // index 2 shows as 3.
    val page = s.currentNotePage; val displayPage = (page?.index ?: s.currentPage) + 1
    Column(Modifier.width(PageStripWidth), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        NoteMiniCover(page, set.pageCount, set.title, 150.dp, renderer, elevation = 10.dp)
        Spacer(Modifier.height(10.dp))
        // maxOf stops the total from falling below the shown page; with 2 pages and displayPage 3,
        // it reads "3 of 3".
        Text("$displayPage of ${maxOf(set.pages.size, displayPage)}", fontFamily = inter, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = notesInk, modifier = Modifier.clayChip(notesTint, notesInk, CircleShape).padding(horizontal = 13.dp, vertical = 6.dp))
    }
}

@Composable private fun DrawerHeader(title: String, onVersions: () -> Unit, onToggleCollapse: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the title the leftover width, so a long title is cut with an ellipsis
        // while the buttons keep their size.
        Text("Refining: $title", Modifier.weight(1f), fontFamily = poppins, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = textInk, maxLines = 1, overflow = TextOverflow.Ellipsis)
        NotesGhostText("Versions", onClick = onVersions)
        Spacer(Modifier.width(6.dp))
        Box(Modifier.mjTap(onClick = onToggleCollapse).clayPressed(inputFill, CircleShape).size(36.dp), contentAlignment = Alignment.Center) { MIcon("chevD", 15.dp, muted) }
    }
}

/*
 * Renders the refine conversation in the notes drawer as one lazy list. The list starts with a
 * fixed intro bubble beside the mascot disc, then shows one bubble per transcript turn, and ends
 * with an optional undo row. Note turns and user turns go to different bubble composables. The
 * list animates to its end whenever the transcript length or the current version changes.
 */
@Composable
private fun Transcript(
    state: NotesState,
    version: NoteVersion?,
    modifier: Modifier,
    onRefine: (String) -> Unit,
    onUndo: () -> Unit,
) {
    val listState = rememberLazyListState()
    val transcript = state.transcript

    // Keep the newest turn (and the trailing undo row) in view whenever the transcript or version changes.
    LaunchedEffect(transcript.size, version) {
        // Item indices are intro 0, turns 1..size and undo size+1. With 3 turns this scrolls to
        // item 4, the undo row slot, even when that row draws nothing.
        listState.animateScrollToItem((transcript.size + 1).coerceAtLeast(0))
    }

    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        state = listState,
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        item("intro") { IntroBubble() }
        itemsIndexed(
            transcript,
            key = { index, _ -> "t$index" },
        ) { index, turn ->
            when {
                // A note bubble shows its own turn; only the newest one offers its answer chips.
                turn.isFromMunja -> RefineGeneratedBubble(
                    turn = turn,
                    latest = index == transcript.lastIndex,
                    onRefine = onRefine,
                )

                else -> RefineUserBubble(
                    turn = turn,
                    connectedToNote =
                        (index > 0 && !transcript[index - 1].isFromMunja) ||
                            (index + 1 < transcript.size && !transcript[index + 1].isFromMunja),
                )
            }
        }
        item("undo") {
            // Undo needs a current version, no refine or stream in progress, and at least one note
            // turn in the transcript.
            val showUndo =
                version != null && !state.isRefining && !state.isStreaming && state.transcript.any { it.isFromMunja }
            if (showUndo) UndoRow(onUndo)
        }
    }
}

/** Munja's side of the chat; a tapped answer chip goes to [onRefine]. */
@Composable
private fun RefineGeneratedBubble(turn: RefineTurn, latest: Boolean, onRefine: (String) -> Unit) =
    TurnBubble(turn, controlsOpen = latest, onChip = onRefine)

/** The teacher's side of the chat. */
@Composable
private fun RefineUserBubble(turn: RefineTurn, connectedToNote: Boolean) =
    TurnBubble(turn, controlsOpen = false, onChip = {})

/** The one-step undo after a change. */
@Composable
private fun UndoRow(onUndo: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Spacer(Modifier.width(37.dp))
        MIcon("undo", 15.dp, notesInk)
        NotesGhostText(NotesViewModel.UNDO_ASK, onClick = onUndo)
    }
}

@Composable
private fun IntroBubble() {
    // Top alignment keeps the disc level with the first line of text when the intro wraps.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        MunjaMascotDisc(
            size = 28.dp,
            color = notesTint,
            shadowColor = notesInk,
            elevation = 0.dp,
        )
        Spacer(Modifier.width(9.dp))
        Text(
            "Tell me what to change and I'll only touch what you ask for.",
            modifier =
                Modifier
                    .clayChip(
                        tint = notesTint,
                        shadeInk = notesInk,
                        shape = RoundedCornerShape(18.dp),
                    ).padding(horizontal = 14.dp, vertical = 10.dp),
            color = notesInk,
            fontSize = 13.5.sp,
            fontFamily = inter,
            lineHeight = 19.sp,
        )
    }
}

/*
 * Lays out a single RefineTurn, choosing between two layouts from its fromTeacher flag. The
 * non-teacher layout also reads pending and chips, and reports a tapped chip's text through
 * onChip, leaving what happens next to the caller. controlsOpen only decides whether the chips
 * appear.
 */
// Draws one turn of the refine chat as a bubble: the teacher's turns as a plain card on the right,
// the other turns beside the mascot with their text, pending track and chips.
@Composable
private fun TurnBubble(
    turn: RefineTurn,
    controlsOpen: Boolean,
    onChip: (String) -> Unit,
) {
    // Teacher turns show only their text, and pending and chips are never read on this branch.
    if (turn.fromTeacher) {
        // Arrangement.End inside a full-width row pushes the bubble to the right edge, and widthIn
        // caps it at 420dp so long text wraps instead of stretching.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            Text(turn.text,
                Modifier.widthIn(max = 420.dp)
                    .clayCard(RoundedCornerShape(18.dp), elevation = 8.dp)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                color = textInk, fontSize = 13.5.sp, fontWeight = FontWeight.Medium, fontFamily = inter, lineHeight = 19.sp)
        }
    } else {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            MunjaMascotDisc(size = 28.dp, color = notesTint, shadowColor = notesInk, elevation = 0.dp)
            Spacer(Modifier.width(9.dp))
            // weight(1f) gives this column whatever width is left after the 28dp disc and 9dp
            // spacer, so the 460dp cap below only bites when that leftover space is wider.
            Column(Modifier.weight(1f)) {
                Column(Modifier.widthIn(max = 460.dp)
                    .clayChip(notesTint, notesInk, RoundedCornerShape(18.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp)) {
                    Text(turn.text, color = notesInk, fontSize = 13.5.sp, fontWeight = FontWeight.Medium, fontFamily = inter, lineHeight = 19.sp)
                    // The pending track sits inside the bubble under the text, separated by a 9dp
                    // gap.
                    if (turn.pending) {
                        Spacer(Modifier.height(9.dp))
                        PendingTrack()
                    }
                }
                // Both conditions must hold; with no chips or with controls closed, nothing is
                // added, not even the 8dp spacer, so the turn ends at the bubble.
                if (turn.chips.isNotEmpty() && controlsOpen) {
                    Spacer(Modifier.height(8.dp))
                    // Horizontal scrolling keeps a long chip list on one line instead of wrapping;
                    // the scroll state is remembered at this position in the composition.
                    Row(Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 3.dp),
                        horizontalArrangement = NotesChipGap, verticalAlignment = Alignment.Top) {
                        // Each chip passes its own text to onChip, so two chips with the same
                        // string look identical to the caller.
                        turn.chips.forEach { c ->
                            Text(c,
                                Modifier.mjTap { onChip(c) }
                                    .clayChip(surfaceWhite, notesAccent, CircleShape, elevation = 6.dp)
                                    .padding(horizontal = 15.dp, vertical = 9.dp),
                                color = notesInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter)
                        }
                    }
                }
            }
        }
    }
}

/*
 * Draws two private pieces of the notes refine drawer: an animated track shown while a refine is
 * pending, and a palette that lays out chips under group labels. PendingTrack turns one float from
 * an infinite transition into a layer translation. Palette walks the file-level group list,
 * filters the given chips for each group and reports taps through onTap, keeping no state
 * besides each row's scroll position.
 */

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
            Modifier.fillMaxWidth(BarFraction).fillMaxHeight()
                // moves the bar from the track's left edge to its right edge ((1 - 0.34) / 0.34)
                .graphicsLayer { translationX = t * size.width * 1.9411764f }
                .clayGradient(notesAccent, notesInk, notesAccent, notesGradShade, CircleShape, 0.dp),
        )
    }
}

@Composable
private fun Palette(chips: List<RefineChip>, refining: Boolean, onTap: (RefineChip) -> Unit) {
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
                    horizontalArrangement = NotesChipGap,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Chips whose group is not in the list never appear. A tap only calls
                    // onTap, so the palette changes only when the parent passes a new list.
                    // When refining is true, every chip uses the fainter colour.
                    chips.filter { it.group == group }.forEach { chip ->
                        Text(
                            chip.label,
                            modifier = Modifier.mjTap { onTap(chip) }.clayPressed(inputFill, CircleShape).padding(horizontal = 13.dp, vertical = 8.dp),
                            color = if (refining) faint else labelMuted,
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

/*
 * Lays out the refine drawer's bottom input row as a stateless composable. The caller owns the
 * prompt text, the scope and the busy flag, and receives every edit, scope change and send through
 * callbacks. The prompt field takes whatever width is left after the scope toggle and the fixed 52
 * dp send button. A send can start from either the keyboard's Send key or a tap on the button.
 */
// Input row of the refine drawer: scope toggle, prompt field and send button.
@Composable
private fun InputRow(
    value: String,
    scope: RefineScope,
    currentPage: Int,
    busy: Boolean,
    onValueChange: (String) -> Unit,
    onScopeChange: (RefineScope) -> Unit,
    onSend: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The scope, currentPage and scope callback go straight to ScopeToggle, so this row keeps no
        // state of its own.
        ScopeToggle(scope, currentPage, onScopeChange)
        Spacer(Modifier.width(10.dp))
        // The clayPressed surface comes before height and padding, so it fills the whole 52 dp
        // pill while the 18 dp horizontal padding insets only the text.
        Box(
            modifier = Modifier
                .weight(1f)
                .clayPressed(inputFill, CircleShape)
                .height(52.dp)
                .padding(horizontal = 18.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // Placeholder shown while the field is empty
            if (value.isEmpty()) {
                // The placeholder and the field share this box and its CenterStart alignment, so
                // the hint sits where typed text will begin and disappears with the first
                // character.
                Text(
                    "Ask Munja to change something...",
                    color = faint,
                    fontSize = 14.sp,
                    fontFamily = inter,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Because the field is single-line with ImeAction.Send, the keyboard shows a Send key
            // instead of a newline, and that key calls the same onSend as the button.
            BasicTextField(
                value,
                onValueChange,
                Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = textInk, fontSize = 14.5.sp, fontFamily = inter),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { onSend() }),
                singleLine = true,
                cursorBrush = SolidColor(notesAccent)
            )
        }
        Spacer(Modifier.width(10.dp))
        // The button is 52 dp, the same height as the field, so both line up in the centered row.
        // While busy it uses the chipLavender chip surface, otherwise clayNotesCta.
        Box(
            modifier = Modifier
                .mjTap(onClick = onSend)
                .then(
                    if (busy) Modifier.clayChip(chipLavender, clayShade, CircleShape)
                    else Modifier.clayNotesCta(CircleShape, 12.dp)
                )
                .size(52.dp),
            contentAlignment = Alignment.Center
        ) {
            // The icon tint follows the same busy flag: muted on the busy surface, white
            // otherwise.
            MIcon("send", 20.dp, if (busy) muted else Color.White)
        }
    }
}

/*
 * Draws a pill-shaped toggle that chooses whether refinement applies to one page or to the whole
 * set. ScopeToggle builds both segments and reports the choice through onSelect, and ScopeSegment
 * draws each label. The caller owns the scope, so the highlight moves only when the updated value
 * is passed back.
 */
// Two-segment toggle between refining the current page and the whole set.
@Composable
private fun ScopeToggle(scope: RefineScope, currentPage: Int, onSelect: (RefineScope) -> Unit) {
    Row(
        verticalAlignment = Alignment.Top,
        modifier = Modifier
            .clayPressed(inputFill, CircleShape)
            .padding(4.dp),
    ) {
        // currentPage is zero-based. Index 0 shows "Page 1" but emits RefineScope.Page(0).
        // Selection checks only the type, so a Page scope for any index highlights this segment.
        ScopeSegment(
            label = "Page ${currentPage + 1}",
            selected = scope is RefineScope.Page,
            onClick = { onSelect(RefineScope.Page(currentPage)) },
        )
        ScopeSegment(
            label = "Whole set",
            selected = scope is RefineScope.WholeSet,
            onClick = { onSelect(RefineScope.WholeSet) },
        )
    }
}

@Composable
private fun ScopeSegment(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // mjTap comes before the padding, so the tappable area includes the 12×9 dp inset around the
    // label.
    Text(
        text = label,
        fontFamily = inter,
        fontWeight = FontWeight.SemiBold,
        fontSize = 12.5.sp,
        color = if (selected) notesInk else muted,
        maxLines = 1,
        modifier = Modifier
            .mjTap(onClick = onClick)
            .then(
                if (selected) {
                    // Only the selected segment gets a raised chip; the other gets the no-op
                    // Modifier and stays flat on the pressed track.
                    Modifier.clayChip(
                        surfaceWhite,
                        notesAccent,
                        CircleShape,
                    )
                } else Modifier
            )
            .padding(horizontal = 12.dp, vertical = 9.dp),
    )
}

/*
 * Shows a modal sheet over a dimmed backdrop listing a note set's earlier versions, read from the
 * NoteSet's versions and updatedAtMillis and dated against the caller's nowMillis. Each version
 * row hands its own NoteVersion to onRestore, while both a backdrop tap and the Close button call
 * onClose. The composable keeps no state of its own, so it stays on screen until the caller stops
 * composing it.
 */
/**
 * The Versions sheet: the set's earlier versions, newest first, each with a Restore action.
 * Tapping the dimmed backdrop closes it.
 */
@Composable
fun VersionsSheet(
    set: NoteSet,
    nowMillis: Long,
    onRestore: (NoteVersion) -> Unit,
    onClose: () -> Unit,
) {
    // The backdrop fills its parent and tints it with textInk at 28% alpha, so the sheet has to be
    // placed over the screen it dims.
    Box(
        Modifier.fillMaxSize().background(textInk.copy(alpha = 0.28f)).mjTap(onClick = onClose),
        contentAlignment = Alignment.Center,
    ) {
        // The card swallows taps so they don't reach the backdrop.
        Column(
            Modifier.swallowTaps()
                .padding(24.dp)
                .widthIn(max = 460.dp)
                .clayCard(RoundedCornerShape(26.dp), elevation = 24.dp)
                .padding(24.dp),
        ) {
            // In the card's modifiers, the first 24.dp padding is a margin outside the clay
            // surface and the second pads the content inside it. widthIn caps the card at 460.dp,
            // so on a wide screen it stays narrow and centred by the Box.
            Text("Versions", color = textInk, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = baloo)
            Spacer(Modifier.height(6.dp))
            Text(
                "Restoring puts the pages back the way they were before that change.",
                color = muted, fontSize = 13.sp, fontFamily = inter, lineHeight = 18.sp,
            )
            Spacer(Modifier.height(16.dp))
            // The current screen, pinned.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The 9.dp accent dot marks the pinned current row apart from the history rows
                // below it.
                Box(Modifier.clayChip(notesAccent, notesInk, CircleShape).size(9.dp))
                Spacer(Modifier.width(10.dp))
                Text(
                    "On screen now", color = textInk, fontSize = 14.sp, fontFamily = inter,
                    fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f),
                )
                // The pinned row is dated from the set's updatedAtMillis rather than from any
                // entry in versions.
                Text(dayLabel(set.updatedAtMillis, nowMillis), color = faint, fontSize = 12.sp, fontFamily = inter)
            }
            // An empty versions list shows only the hint text; the pinned "On screen now" row
            // above is shown in both cases.
            if (set.versions.isEmpty()) {
                Spacer(Modifier.height(14.dp))
                Text(
                    "No earlier versions yet. Every change you ask for adds one.",
                    color = faint, fontSize = 13.sp, fontFamily = inter, lineHeight = 18.sp,
                )
            } else {
                // sortedByDescending builds a new list, so set.versions keeps its own order;
                // versions created at 100, 300 and 200 render as 300, 200, 100, and equal
                // timestamps keep their original relative order because the sort is stable.
                set.versions.sortedByDescending { it.createdAtMillis }.forEach { version ->
                    Spacer(Modifier.height(12.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        MIcon("history", size = 16.dp, color = muted)
                        Spacer(Modifier.width(11.dp))
                        // weight(1f) gives the label column the leftover width, so Restore stays
                        // at the right edge; a long label wraps to two lines and then ends in an
                        // ellipsis.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                version.label, color = textInk, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                                fontFamily = inter, maxLines = 2, overflow = TextOverflow.Ellipsis,
                            )
                            Text(
                                dayLabel(version.createdAtMillis, nowMillis),
                                color = faint, fontSize = 11.5.sp, fontFamily = inter,
                            )
                        }
                        // The lambda captures this row's version, so each Restore passes its own
                        // entry; nothing here closes the sheet after a restore.
                        NotesGhostText("Restore") { onRestore(version) }
                    }
                }
            }
            Spacer(Modifier.height(18.dp))
            // align(End) moves Close to the right edge of the column; it calls the same onClose as
            // the backdrop.
            NotesGhostText("Close", Modifier.align(Alignment.End), onClose)
        }
    }
}

/*
 * Builds the palette of refinement chips for a note set, each pairing a label with the instruction
 * it sends and a category string (Language, Visuals or Content). The diagram chip also carries
 * subjects from nearby pages and an answerToInstruction that turns a chosen subject into its request. Two
 * helpers write Compose MutableState values, one for a text box and one for the pending chip.
 */
/**
 * The palette of refinement chips offered for a set, with the diagram
 * subjects taken from the set's pages around the current page.
 */
private fun palette(
    set: NoteSet,
    currentPage: Int,
): List<RefineChip> {
    // Computed once per call; only the diagram chip receives these subjects.
    val subjects = diagramSubjects(set.pages, currentPage)
    // Only the Marathi chip sets scope to WholeSet; all others take RefineChip's default scope,
    // and the final chip also takes the default category while sending the same grade-based
    // instruction as the first.
    return listOf(
        // ── Language ──
        RefineChip(
            RefineAsks.simplerFor(set.grade),
            RefineAsks.simplerInstruction(set.grade),
            "Language",
        ),
        RefineChip(
            "मराठी version",
            "Rewrite the whole set in Marathi, in Devanagari, keeping English technical terms in brackets.",
            "Language",
            scope = RefineScope.WholeSet,
        ),
        RefineChip(
            "Add Marathi terms in brackets",
            "Keep the English text and add the Marathi term in brackets after each key word.",
            "Language",
        ),
        // ── Visuals ──
        RefineChip(
            "Add a labelled diagram",
            "Add a labelled diagram to this page.",
            "Visuals",
            question = "Of what?",
            options = subjects,
            answerToInstruction = { RefineAsks.diagramOf(it) },
        ),
        RefineChip("More colour", "Use more colour and more visual blocks.", "Visuals"),
        RefineChip("Fewer pictures", "Use fewer figures and more written explanation.", "Visuals"),
        RefineChip("Bigger text for printing", "Make the text bigger and plainer so it prints clearly.", "Visuals"),
        // ── Content ──
        RefineChip("Make it shorter", "Make it shorter and keep only what matters most.", "Content"),
        RefineChip("More detail", "Explain it in more detail, with a worked example.", "Content"),
        RefineChip("Add 5 questions at the end", "Add five practice questions at the end.", "Content"),
        RefineChip("Add a real-life example", "Add a real-life example a student would recognise.", "Content"),
        RefineChip("Simpler language", RefineAsks.simplerInstruction(set.grade)),
    )
}

/** Writes a text box's string. */
private fun setTextState(
    state: MutableState<String>,
    text: String,
) {
    // Writing value notifies Compose, so composables reading this state recompose with the new
    // text.
    state.value = text
}

/** Writes the chip currently awaiting its follow-up subject. */
private fun setChipState(
    state: MutableState<RefineChip?>,
    chip: RefineChip?,
) {
    // Passing null clears the pending chip.
    state.value = chip
}
