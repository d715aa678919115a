/*
 * Builds the deck-polishing bottom sheet as one stateful composable plus private pieces that only
 * draw and report taps. PolishDrawer owns the mount flag, the slide-in progress, the per-deck
 * draft and the active ladder chip, and wraps the callbacks it gets in guarded lambdas (onChip,
 * onOption, onSend) before passing them down. The transcript, palette and input row never change
 * this state themselves; they only call those lambdas. A chip tap, a typed message, an option chip
 * or an incoming pendingAsk all end in exactly one of onAsk, onRetime or onLadder, and polishTap
 * is the shared router for chips.
 */
package com.gardetia.munja.ui.slides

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

import com.gardetia.munja.core.slides.DeckVersion
import com.gardetia.munja.core.slides.RefineTurn
import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.core.slides.SlidesLimits
import com.gardetia.munja.core.slides.SlidesState
import com.gardetia.munja.core.slides.SlidesStatus
import com.gardetia.munja.ui.branding.MunjaMascotDisc
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjEaseOutBack
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.notes.swallowTaps
import com.gardetia.munja.ui.slides.export.SlideDocument
import com.gardetia.munja.ui.slides.render.SlideCanvas
import com.gardetia.munja.ui.theme.chipLavender
import com.gardetia.munja.ui.theme.clayBar
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.clayGradient
import com.gardetia.munja.ui.theme.clayPressed
import com.gardetia.munja.ui.theme.clayShade
import com.gardetia.munja.ui.theme.faint
import com.gardetia.munja.ui.theme.inputFill
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.labelMuted
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.poppins
import com.gardetia.munja.ui.theme.surfaceWhite
import com.gardetia.munja.ui.theme.textInk

// Bottom drawer for polishing a deck: a transcript of refine turns, a palette
// of suggestion chips and a composer. Ladder chips hand their question and
// options to [onLadder]; everything else goes through [onAsk] or [onRetime].

private val DrawerShape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp, bottomStart = 0.dp, bottomEnd = 0.dp)
/**
 * Upper bound on the sheet height; the real height is the smaller of this and two thirds of the
 * available height.
 */
private val DrawerMaxHeight = 440.dp
/**
 * Width of the left strip column; the mini slide inside it is 200.dp, leaving a small margin.
 */
private val CardStripWidth = 208.dp

/** Easing for the drawer's closing slide. */
private val EaseInOutCubic = CubicBezierEasing(0.65f, 0f, 0.35f, 1f)

/** Minimum width at which the card strip is shown beside the drawer. */
private val StripFromWidth = 960.dp

/** Width fraction of the sliding bar in the pending track. */
private const val BarFraction = 0.34f

/**
 * Sheet state lives here while the parent owns the deck, the refine status and the pending ask.
 * The parent must call back through onPendingConsumed so the same ask is not replayed.
 */
@Composable
fun PolishDrawer(
    open: Boolean,
    state: SlidesState,
    deck: SlideDeck,
    canvas: SlideCanvas,
    version: DeckVersion?,
    pendingAsk: String?,
    onPendingConsumed: () -> Unit,
    onClose: () -> Unit,
    onVersions: () -> Unit,
    onAsk: (String) -> Unit,
    onRetime: (Int) -> Unit,
    onLadder: (label: String, question: String, options: List<String>) -> Unit,
    onUndo: () -> Unit,
) {
    // Android back closes the drawer while it is open.
    if (open) BackHandler { onClose() }

    // The drawer stays mounted until its closing animation has finished.
    val mounted = remember { mutableStateOf(open) }
    // Runs from 0 (hidden) to 1 (fully shown) and drives both the scrim alpha and the sheet
    // offset. It starts at 1 when the drawer is composed already open, so no entry animation plays
    // in that case.
    val progress = remember { Animatable(if (open) 1f else 0f) }
    // The unsent draft is saved per deck.
    val draft = rememberSaveable(deck.id) { mutableStateOf("") }
    // Non-null = the ladder chip whose suggestions are showing.
    val ladder = remember { mutableStateOf<PolishChip?>(null) }
    // Keyed on open, so flipping open during a closing animation cancels that coroutine before
    // mounted.value = false is reached, and the sheet reverses from its current progress instead
    // of vanishing.
    LaunchedEffect(open) {
        if (open) {
            mounted.value = true
            // The sheet is mounted before the animation starts so the frames of the slide-in are
            // visible.
            progress.animateTo(1f, tween(360, easing = mjEaseOutBack))
        } else {
            progress.animateTo(0f, tween(200, easing = EaseInOutCubic))
            // Runs only after the 200 ms close has fully finished; until then the sheet stays
            // composed and keeps sliding down.
            mounted.value = false
        }
    }
    // Everything below, including the pendingAsk effect, is composed only while mounted, so an ask
    // that arrives while the drawer is closed is handled once it mounts.
    if (!mounted.value) return

    // The selected slide keys the chip palette below, so selecting another card rebuilds the
    // chips.
    val selectedSlide = state.selectedSlide
    // The palette depends on the deck and the selected card.
    val chips = remember(deck, selectedSlide) { polishChips(deck, selectedSlide) }
    // A pending ask is routed like a tapped chip when it matches one, otherwise
    // sent as is; then it is consumed.
    LaunchedEffect(pendingAsk) {
        // Matching is by exact label text. For example, an ask equal to a ladder chip's label
        // opens that ladder through onLadder rather than being sent as a plain instruction.
        pendingAsk?.let { ask ->
            val chip = chips.firstOrNull { it.label == ask }
            if (chip != null) polishTap(chip, onLadder, ladder, onAsk) else onAsk(ask)
            // Called only when pendingAsk is non-null, after the ask has been routed.
            onPendingConsumed()
        }
    }

    // A single flag drives all the guards and the muted styling of the palette and the send
    // button.
    val refining = state.status is SlidesStatus.Refining
    // Chips are ignored while a refinement is running.
    val onChip: (PolishChip) -> Unit = { chip ->
        if (!refining) {
            polishTap(chip, onLadder, ladder, onAsk)
        }
    }
    // The ladder is cleared before dispatching, so the answer and its chips are gone after one
    // pick. An option from which PolishAsks.retimeMinutesIn reads a minute count goes to onRetime.
    // Any other option goes through the active chip's answerToInstruction when it has one, or is
    // sent verbatim.
    val onOption: (String) -> Unit = { option ->
        val activeChip = ladder.value
        ladder.value = null
        val minutes = PolishAsks.retimeMinutesIn(option)
        if (minutes != null) onRetime(minutes)
        else onAsk(activeChip?.answerToInstruction?.invoke(option) ?: option)
    }
    // Shared by the send button and the keyboard's Send action, so both paths get the same
    // refining and blank-text checks.
    val onSend: () -> Unit = {
        val text = draft.value.trim()
        if (!refining && text.isNotEmpty()) {
            // The draft is cleared only when something is actually sent; a whitespace-only draft
            // stays in the field untouched.
            draft.value = ""
            // Typing a free instruction abandons any open ladder question.
            ladder.value = null
            onAsk(text)
        }
    }
    // Longer input, such as a large paste, is cut to its first MAX_REFINE_INSTRUCTION characters
    // instead of being rejected.
    val onDraftChange: (String) -> Unit = { draft.value = it.take(SlidesLimits.MAX_REFINE_INSTRUCTION) }
    // These are the constraints of the full-screen area, so the sheet size adapts to the window.
    // For example, a 600.dp tall area gives 396.dp, while an 800.dp tall area would give 528.dp
    // and is capped at 440.dp.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Sized against this layout's own constraints.
        val sheetHeight = minOf(DrawerMaxHeight, maxHeight * 0.66f)
        // Pixel height used for the hidden-position offset; graphicsLayer translation works in
        // pixels.
        val heightPx = with(LocalDensity.current) { sheetHeight.toPx() }
        // For example, a 1000.dp wide window shows the strip, while a 700.dp phone width hides it.
        val wide = maxWidth >= StripFromWidth
        // Scrim; tapping it closes the drawer.
        Box(
            Modifier
                .matchParentSize()
                .graphicsLayer { alpha = progress.value.coerceIn(0f, 1f) * 0.30f }
                .background(Color.Black)
                .mjTap(onClick = onClose),
        )
        // The offset is the unshown share of the sheet height. At progress 0.5 with a 440.dp
        // sheet, the sheet sits 220.dp below its resting place. coerceIn keeps the offset and the
        // scrim alpha within range even if progress goes outside 0..1. imePadding comes before the
        // translation, so the open sheet rests above the keyboard.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .imePadding()
                .graphicsLayer { translationY = heightPx * (1f - progress.value.coerceIn(0f, 1f)) }
                // Taps on the drawer body never reach the scrim underneath.
                .swallowTaps()
                .clayBar(DrawerShape, elevation = 22.dp)
                .fillMaxWidth()
                .height(sheetHeight)
                .padding(horizontal = 22.dp, vertical = 16.dp),
        ) {
            // On wide layouts the strip takes a fixed width and the weighted column gets the rest.
            Row(Modifier.fillMaxSize()) {
                if (wide) {
                    ScopeStrip(deck, state, canvas)
                    Spacer(Modifier.width(20.dp))
                }
                Column(Modifier.weight(1f).fillMaxHeight()) {
                    DrawerHeader(deck.title, onVersions, onClose)
                    Spacer(Modifier.height(12.dp))
                    // The transcript takes all the height the header, palette and input row leave,
                    // and scrolls within it.
                    Transcript(state, version, Modifier.weight(1f), onOption, onUndo)
                    Spacer(Modifier.height(10.dp))
                    Palette(chips, refining, onChip)
                    Spacer(Modifier.height(12.dp))
                    InputRow(draft.value, scopeLabel(state), refining, onDraftChange, onSend)
                }
            }
        }
    }
}

/**
 * Non-ladder chips also clear the ladder, so only the last tapped ladder chip's
 * answerToInstruction applies to later options. A ladder chip without a question passes an empty
 * string.
 */
private fun polishTap(
    chip: PolishChip,
    onLadder: (label: String, question: String, options: List<String>) -> Unit,
    ladder: MutableState<PolishChip?>,
    onAsk: (String) -> Unit,
) {
    if (chip.isLadder) {
        ladder.value = chip
        // Sets the ladder before notifying the caller, so options chosen afterwards can find this
        // chip in onOption.
        onLadder(chip.label, chip.question ?: "", chip.options)
    } else {
        ladder.value = null
        onAsk(chip.instruction)
    }
}

/** Left strip: a mini of the selected slide plus the scope being edited. */
@Composable
private fun ScopeStrip(deck: SlideDeck, state: SlidesState, canvas: SlideCanvas) {
    // The slide context depends only on the deck, so it is rebuilt only when the deck object
    // changes.
    val context = remember(deck) { SlideDocument.contextOf(deck) }
    val selectedSlide = state.selectedSlide
    Column(Modifier.width(CardStripWidth), horizontalAlignment = Alignment.CenterHorizontally) {
        // With no card selected, the strip previews the first living slide under the deck's title.
        // The mini may get a null slide if there are no living slides.
        SlideMini(
            slide = selectedSlide ?: deck.livingSlides.firstOrNull(),
            title = selectedSlide?.title ?: deck.title,
            width = 200.dp,
            canvas = canvas,
            context = context,
            elevation = 10.dp,
        )
        Spacer(Modifier.height(10.dp))
        // The card number is the 0-based index plus one, so index 0 reads "Card 1". With no
        // selection the readout comes from stripReadout for the whole deck.
        Text(
            text = selectedSlide?.let {
                "Card ${it.index + 1} · ${minutesLabel(it.minutes, deck.language)}"
            } ?: stripReadout(deck),
            modifier = Modifier
                .clayChip(slidesTint, slidesInk, CircleShape)
                .padding(horizontal = 13.dp, vertical = 6.dp),
            color = slidesInk, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            fontFamily = inter, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun DrawerHeader(
    title: String,
    onVersions: () -> Unit,
    onClose: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = "Polishing: $title",
            modifier = Modifier.weight(1f),
            color = textInk, fontFamily = poppins, fontWeight = FontWeight.SemiBold,
            fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // Opens the version list through the caller. The drawer stays open.
        SlidesGhostText("Versions", onClick = onVersions)
        Spacer(Modifier.width(6.dp))
        // The circular button closes the drawer the same way the scrim and the back gesture do.
        Box(
            Modifier.mjTap(onClick = onClose).clayPressed(inputFill, CircleShape).size(36.dp),
            contentAlignment = Alignment.Center,
        ) { MIcon("chevD", 15.dp, muted) }
    }
}

/** The intro, the refine turns and the undo row; scrolls to the end when the
 *  turn count or the version changes. */
@Composable
private fun Transcript(
    state: SlidesState,
    version: DeckVersion?,
    modifier: Modifier,
    onOption: (String) -> Unit,
    onUndo: () -> Unit,
) {
    // The list state survives recomposition, so the user's scroll position holds until the next
    // change.
    val listState = rememberLazyListState()
    LaunchedEffect(state.transcript.size, version) {
        // Items are the intro, one per turn, then the undo row, so index size + 1 is the last
        // item. With 3 turns that is index 4, the undo row, even when it draws nothing.
        listState.animateScrollToItem((state.transcript.size + 1).coerceAtLeast(0))
    }
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        state = listState,
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        item(key = "intro") { IntroBubble() }
        // Keys come from positions, which fits a transcript that only grows at the end. Reordering
        // turns would make Compose reuse item state across different turns.
        itemsIndexed(state.transcript, key = { i, _ -> "t$i" }) { i, turn ->
            TurnBubble(turn, isLatest = i == state.transcript.lastIndex, onOption = onOption)
        }
        // The undo item is always present, even when TranscriptUndo draws nothing, which keeps the
        // scroll target valid.
        item(key = "undo") { TranscriptUndo(version, state, onUndo) }
    }
}

/** The undo row closing the transcript: shown once a change has landed and no refine is running. */
@Composable
private fun TranscriptUndo(version: DeckVersion?, state: SlidesState, onUndo: () -> Unit) {
    // Before any version exists, or while a refine is in flight, the row renders nothing so an
    // undo cannot race a running change.
    if (version == null || state.status is SlidesStatus.Refining) return
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
        MIcon("undo", 14.dp, slidesInk)
        // Uses the view model's UNDO_ASK text as the label, and the tap goes to onUndo.
        SlidesGhostText(SlidesViewModel.UNDO_ASK, onClick = onUndo)
    }
}

@Composable
private fun IntroBubble() {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // Drawn with the same disc and tint as assistant turns, so the intro reads as the first
        // assistant message.
        MunjaMascotDisc(size = 28.dp, color = slidesTint, shadowColor = slidesInk, elevation = 0.dp)
        Spacer(Modifier.width(9.dp))
        Text(
            "Ask for a change and I'll tell you what it costs. The period still ends at the bell.",
            modifier = Modifier
                .clayChip(slidesTint, slidesInk, RoundedCornerShape(18.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp),
            color = slidesInk, fontSize = 13.5.sp, fontFamily = inter, lineHeight = 19.sp,
        )
    }
}

@Composable
private fun TurnBubble(
    turn: RefineTurn,
    isLatest: Boolean,
    onOption: (String) -> Unit,
) {
    // Teacher turns carry no pending bar and no option chips; only assistant turns do.
    if (turn.fromTeacher) { // the teacher's own instruction, right-aligned
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            Text(
                turn.text,
                modifier = Modifier
                    .widthIn(max = 420.dp)
                    .clayCard(RoundedCornerShape(18.dp), elevation = 8.dp)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                color = textInk, fontSize = 13.5.sp, fontWeight = FontWeight.Medium, fontFamily = inter, lineHeight = 19.sp,
            )
        }
        // The early return keeps the assistant layout below from also drawing for teacher turns.
        return
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        MunjaMascotDisc(size = 28.dp, color = slidesTint, shadowColor = slidesInk, elevation = 0.dp)
        Spacer(Modifier.width(9.dp))
        Column(Modifier.weight(1f)) {
            Column(
                Modifier
                    .widthIn(max = 480.dp)
                    .clayChip(slidesTint, slidesInk, RoundedCornerShape(18.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            ) {
                // The text is shown even while pending, so a placeholder reply can sit above the
                // sliding bar.
                Text(turn.text, color = slidesInk, fontSize = 13.5.sp, fontWeight = FontWeight.Medium, fontFamily = inter, lineHeight = 19.sp)
                // A sliding bar while the reply is still pending.
                if (turn.pending) {
                    Spacer(Modifier.height(9.dp))
                    PendingTrack()
                }
            }
            // Option chips are offered only when isLatest is set.
            if (turn.chips.isNotEmpty() && isLatest) {
                Spacer(Modifier.height(8.dp))
                Row(
                    Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 3.dp),
                    horizontalArrangement = slidesChipGap,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each option is sent as its visible text, and onOption turns it into a retime
                    // or an instruction. The row scrolls sideways when the options are wider than
                    // the bubble.
                    turn.chips.forEach { chip ->
                        Text(
                            chip,
                            modifier = Modifier
                                .mjTap(onClick = { onOption(chip) })
                                .clayChip(surfaceWhite, slidesAccent, CircleShape, elevation = 6.dp)
                                .padding(horizontal = 15.dp, vertical = 9.dp),
                            color = slidesInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter,
                        )
                    }
                }
            }
        }
    }
}

/** Indeterminate bar shown under a turn that is still pending. */
@Composable
private fun PendingTrack() {
    // One value eases from 0 to 1 and back every 1100 ms, so the bar bounces between the track
    // ends.
    val t by rememberInfiniteTransition(label = "polishing").animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1100, easing = LinearEasing), RepeatMode.Reverse),
        label = "polishingSlide",
    )
    // The outer box is the full-width track, and the inner bar takes BarFraction of it.
    Box(Modifier.fillMaxWidth().height(6.dp).clayPressed(surfaceWhite, CircleShape)) {
        // At t = 1 the shift is 0.66/0.34 of the bar's width, that is 0.66 of the track. For
        // example, on a 300 px track the 102 px bar moves 198 px, so its right edge meets the
        // track end.
        Box(
            Modifier
                .fillMaxWidth(BarFraction)
                .fillMaxHeight()
                // size is the bar's own width; scale it up to the free track length.
                .graphicsLayer { translationX = t * size.width * ((1f - BarFraction) / BarFraction) }
                .clayGradient(slidesAccent, slidesInk, slidesAccent, slidesGradShade, CircleShape, 0.dp),
        )
    }
}

@Composable
private fun Palette(chips: List<PolishChip>, refining: Boolean, onChip: (PolishChip) -> Unit) {
    // Chips keep their full width in one scrolling row instead of wrapping.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 3.dp),
        horizontalArrangement = slidesChipGap,
        verticalAlignment = Alignment.Top,
    ) {
        // Chips stay tappable while refining. onChip drops those taps, and the faint colour is the
        // only visible hint.
        chips.forEach { chip ->
            Text(
                chip.label,
                modifier = Modifier
                    .mjTap(onClick = { onChip(chip) })
                    .clayPressed(inputFill, CircleShape)
                    .padding(horizontal = 13.dp, vertical = 8.dp),
                color = if (refining) faint else labelMuted,
                fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter, maxLines = 1,
            )
        }
    }
}

@Composable
private fun InputRow(
    draft: String,
    scope: String,
    refining: Boolean,
    onDraftChange: (String) -> Unit,
    onSend: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Shows the target scope from scopeLabel, capped at 150.dp and ellipsized.
        Text(
            scope,
            modifier = Modifier
                .widthIn(max = 150.dp)
                .clayChip(slidesTint, slidesInk, CircleShape)
                .padding(horizontal = 13.dp, vertical = 9.dp),
            color = slidesInk, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
            fontFamily = inter, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.width(10.dp))
        Box(
            Modifier
                .weight(1f)
                .clayPressed(inputFill, CircleShape)
                .height(52.dp)
                .padding(horizontal = 18.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The hint is drawn under the field inside the same box and disappears on the first
            // typed character.
            if (draft.isEmpty()) {
                Text(
                    "Ask Munja to change something...",
                    color = faint,
                    fontSize = 14.sp,
                    fontFamily = inter,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The field holds no text of its own: every edit goes through onDraftChange, which may
            // shorten it, and the box shows whatever draft comes back.
            BasicTextField(
                value = draft,
                onValueChange = onDraftChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = textInk, fontSize = 14.5.sp, fontFamily = inter),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { onSend() }),
                singleLine = true,
                cursorBrush = SolidColor(slidesAccent),
            )
        }
        Spacer(Modifier.width(10.dp))
        // Send button; shown as a muted plate while a refinement runs.
        Box(
            Modifier
                .mjTap(onClick = onSend)
                .then(
                    if (refining) Modifier.clayChip(chipLavender, clayShade, CircleShape)
                    else Modifier.claySlidesCta(CircleShape, elevation = 12.dp)
                )
                .size(52.dp),
            contentAlignment = Alignment.Center,
        ) { MIcon("send", 20.dp, if (refining) muted else Color.White) }
    }
}

/**
 * selection is zero-based: a selection of 2 reads "Card 3", and no selection reads "Whole period".
 * It uses state.selection while the strip uses selectedSlide, so the two labels come from separate
 * fields.
 */
fun scopeLabel(state: SlidesState): String =
    state.selection?.let { "Card ${it + 1}" } ?: "Whole period"
