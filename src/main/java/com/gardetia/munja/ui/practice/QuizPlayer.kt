/*
 * Drives the quiz screen from a PracticeState and a QuizSession. It tracks which question card is
 * on screen and animates each new card with one shared Animatable: the old card slides out to the
 * left and the next slides in from the right. Input stays off until the card has landed. A
 * submitted answer clears focus, hides the keyboard and goes to the view model. While the session
 * holds a pending judgement, the card freezes and the overlaid feedback banner hands control back
 * through continueAfterFeedback.
 */
package com.gardetia.munja.ui.practice

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.practice.AnswerInput
import com.gardetia.munja.core.practice.Judgement
import com.gardetia.munja.core.practice.PracticeQuestion
import com.gardetia.munja.core.practice.PracticeState
import com.gardetia.munja.core.practice.QuizSession
import com.gardetia.munja.core.theme.ThemeTier
import com.gardetia.munja.ui.branding.MunjaMascotDisc
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjSquish
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.theme.alert
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.brand
import com.gardetia.munja.ui.theme.chipLavender
import com.gardetia.munja.ui.theme.clayBar
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.clayCoral
import com.gardetia.munja.ui.theme.clayCoralDeep
import com.gardetia.munja.ui.theme.clayCoralShade
import com.gardetia.munja.ui.theme.clayGradient
import com.gardetia.munja.ui.theme.clayPracticeCta
import com.gardetia.munja.ui.theme.clayPressed
import com.gardetia.munja.ui.theme.clayShade
import com.gardetia.munja.ui.theme.clayTeal
import com.gardetia.munja.ui.theme.faint
import com.gardetia.munja.ui.theme.inputFill
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.labelMuted
import com.gardetia.munja.ui.theme.mindTint
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.practiceAccent
import com.gardetia.munja.ui.theme.practiceInk
import com.gardetia.munja.ui.theme.practiceTint
import com.gardetia.munja.ui.theme.reelsTint
import com.gardetia.munja.ui.theme.success
import com.gardetia.munja.ui.theme.successInk
import com.gardetia.munja.ui.theme.surfaceWhite
import com.gardetia.munja.ui.theme.textInk
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlinx.coroutines.delay

// MARK: - Player

/** The quiz screen: progress, a question card, an answer area and freeze feedback. */
@Composable
fun BoxScope.QuizPlayer(
    state: PracticeState,
    session: QuizSession,
    tier: ThemeTier,
    vm: PracticeViewModel,
    onQuit: () -> Unit,
) {
    val junior = isJunior(tier)
    val questions = state.quiz?.questions.orEmpty()
    // An absent or empty quiz renders nothing, which also guarantees questions[0] exists for the
    // fallback below.
    if (questions.isEmpty()) return
    // A null currentIndex is treated as the first question.
    val liveIndex = session.currentIndex ?: 0
    val pending = session.pending

    /**
     * The question now on screen. It can lag the live question while the previous card slides
     * away and the next one slides in.
     */
    var shown by remember { mutableStateOf(liveIndex) }
    /** Counts how many times a card has actually been on screen, to deal the first one. */
    var deal by remember { mutableStateOf(0) }
    /** -1 = the old card is off to the left, +1 = the new card is off to the right, 0 = centred. */
    val shift = remember { Animatable(0f) }
    /** True from the instant a new question is decided until the incoming card has landed. */
    var dealing by remember { mutableStateOf(true) }

    // The effect is keyed on settled, so it restarts only when pending flips between null and
    // non-null, and a restart cancels whatever animation the previous run was driving.
    val settled = pending == null
    LaunchedEffect(settled) {
        // Answering makes pending non-null, so this run does nothing and the answered card stays
        // centred until the judgement is cleared.
        if (pending != null) return@LaunchedEffect // answered: freeze on the question just answered
        dealing = true
        if (deal == 0) {
            // The very first card: no card before it to slide away from, so it simply lands.
            shown = liveIndex
            deal = 1
        } else {
            // Fly the current card out to the left, swap it for the next, and let it land in.
            shift.animateTo(-1f, tween(CardOutMillis, easing = easeInOutCubic))
            shown = liveIndex
            deal += 1
        }
        // Both branches end here: the card jumps to the right edge (+1) and animates back to 0, so
        // even the first card slides in from the right.
        shift.snapTo(1f)
        shift.animateTo(0f, tween(CardInMillis, easing = easeOutBack))
        dealing = false
    }

    // The lookup falls back to the first question if shown is out of range; for example, shown 5
    // with three questions displays questions[0].
    val question = questions.getOrElse(shown) { questions[0] }
    // Input is live only once the card has landed, on the question the engine has actually asked,
    // and while no judgement is frozen on screen.
    val enabled = pending == null && shown == liveIndex && !dealing

    // Dismiss the keyboard the instant an answer is submitted.
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // The callback is rebuilt only when the focus manager, keyboard controller or view model
    // changes; with no keyboard controller, only focus is cleared before submitting.
    val submit = remember(focus, keyboard, vm) {
        { answer: AnswerInput -> focus.clearFocus(true); keyboard?.hide(); vm.submit(answer) }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .padding(start = 30.dp, top = 20.dp, end = 30.dp, bottom = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The top bar receives deal, the count of cards dealt, rather than the live index; after
        // the first card and two advances it is 3.
        PlayerTopBar(
            session = session,
            judgement = pending,
            dealCount = deal,
            junior = junior,
            onQuit = onQuit,
        )

        // Card first, answer area below. The pair is centred when it fits and scrolls when it
        // is taller than the space left.
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(18.dp))
                Column(
                    // The card and its answer area slide out and in as one; the fade and the
                    // slight scale soften the hand-off.
                    modifier = Modifier
                        .widthIn(max = CardMax)
                        .graphicsLayer {
                            // Worked values: at shift -1 the card sits CardTravel to the left and
                            // its alpha is clamp01(1 - 1.15), which is 0. At shift 0.5 its alpha
                            // is 0.425 and the scale input is 0.97.
                            translationX = CardTravel.toPx() * shift.value
                            alpha = clamp01(1f - abs(shift.value) * 1.15f)
                            // The raw scale shrinks by at most 6 percent at either edge before
                            // popScale is applied.
                            val scale = popScale(1f - abs(shift.value) * 0.06f)
                            scaleX = scale
                            scaleY = scale
                        },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    QuestionCard(question)
                    Spacer(Modifier.height(22.dp))
                    // Input is enabled only under the three conditions computed above, and deal
                    // changes with every card dealt.
                    AnswerArea(
                        question = question,
                        dealKey = deal,
                        enabled = enabled,
                        judgement = pending,
                        onAnswer = submit,
                    )
                }
                // Clearance for the feedback banner at the bottom.
                Spacer(Modifier.height(150.dp))
            }
        }
    }

    // Freeze feedback floats over the bottom of the screen.
    FeedbackBanner(
        judgement = pending,
        junior = junior,
        modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().imePadding(),
        onContinue = vm::continueAfterFeedback,
    )
}

/**
 * A full advance takes 190 ms out plus 470 ms in, 660 ms in total, during which enabled stays
 * false.
 */
private const val CardInMillis = 470
private const val CardOutMillis = 190
private val CardMax = 760.dp

/** How far the card slides sideways on its way out and in. */
private val CardTravel = 260.dp

/*
 * Lays out one row for a quiz in progress: a tappable box that calls the caller's callback, a
 * progress track, a question counter and a mascot. The session's progress drives a remembered
 * Animatable, which is relaunched whenever that value changes, so the fill springs to the new
 * value instead of jumping. The fill is drawn at full track size and then scaled horizontally, so
 * the row's layout never changes while the bar grows.
 */
// Top bar of the practice screen: close button, progress bar, question counter and mascot.
@Composable
private fun PlayerTopBar(
    session: QuizSession,
    judgement: Judgement?,
    dealCount: Int,
    junior: Boolean,
    onQuit: () -> Unit,
) {
    // Remembered so the value survives recomposition. It starts at 0f, so on first display the bar
    // springs up from empty to the current progress.
    val fill = remember { Animatable(0f) }
    // Springs the progress fill towards the session's current progress.
    LaunchedEffect(session.progress) {
        // A damping ratio of 0.55 is below 1, so the fill overshoots slightly before settling. A
        // new progress value cancels this coroutine, and the next animateTo starts from wherever
        // the fill currently is.
        fill.animateTo(session.progress, spring(0.55f, 200f))
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .mjTap(onClick = onQuit)
                .clayCard(shape = RoundedCornerShape(16.dp), elevation = 10.dp)
                .size(46.dp),
            contentAlignment = Alignment.Center,
        ) {
            // A "plus" rotated by 45 degrees reads as a close cross.
            Box(modifier = Modifier.rotate(45f)) {
                MIcon("plus", 18.dp, labelMuted)
            }
        }
        Spacer(Modifier.width(16.dp))
        // weight(1f) gives the track all the width left over after the fixed 46dp box, the three
        // spacers, the counter and the mascot.
        Box(
            modifier = Modifier
                .weight(1f)
                .clayPressed(chipLavender, CircleShape)
                .height(14.dp),
        ) {
            // The origin (0, 0.5) pins the left edge, so a scale of 0.5 covers the left half of
            // the track. Because fill.value is read inside the graphicsLayer block, each animation
            // frame updates only the layer, not the composition.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        scaleX = popScale(fill.value)
                        transformOrigin = TransformOrigin(0f, 0.5f)
                    }
                    .background(Brush.horizontalGradient(listOf(clayTeal, practiceInk))),
            )
        }
        Spacer(Modifier.width(16.dp))
        // Renders as, for example, "3 / 10" from questionNumber and total.
        Text(
            text = "${session.questionNumber} / ${session.total}",
            modifier = Modifier
                .clayChip(chipLavender, clayShade, CircleShape)
                .padding(horizontal = 15.dp, vertical = 8.dp),
            color = labelMuted,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = inter,
        )
        Spacer(Modifier.width(14.dp))
        // Passes judgement, dealCount and junior through unchanged.
        ReactingMascot(judgement, dealCount, junior)
    }
}

/*
 * Renders pieces of the practice quiz screen: a header label for each question type, a mascot disc
 * that animates when an answer is judged, and a card that shows the question prompt. In the
 * mascot, one Animatable moves from 0 to 1 and is read inside graphicsLayer, and the judgement
 * decides whether that value becomes a pulse or a tilt.
 */
/**
 * The when must cover every PracticeQuestion subtype, so adding a subtype requires a label here.
 */
private fun typeLabel(q: PracticeQuestion): String = when (q) {
    is PracticeQuestion.Mcq -> "CHOOSE ONE"
    is PracticeQuestion.TrueFalse -> "TRUE OR FALSE"
    is PracticeQuestion.FillBlank -> "FILL THE BLANK"
    is PracticeQuestion.Match -> "MATCH THE PAIRS"
}

@Composable
private fun ReactingMascot(judgement: Judgement?, key: Int, large: Boolean) {
    val react = remember { Animatable(0f) }
    // False both when there is no judgement and when the answer is wrong, so only a correct
    // judgement gives the pulse.
    val correct = judgement?.correct == true
    // Restarts on a new key as well as a new judgement, so a new question can replay the reaction
    // even when the judgement looks the same.
    LaunchedEffect(key, judgement) {
        if (judgement == null) {
            react.animateTo(0f, tween(240, easing = easeInOutCubic))
        } else {
            // Resets to 0 first, so every reaction plays from rest even if the last one stopped at
            // 1.
            react.snapTo(0f)
            react.animateTo(1f, tween(760, easing = easeOutBack))
        }
    }
    MunjaMascotDisc(
        modifier = Modifier.graphicsLayer {
            val v = react.value
            // At rest the layer keeps its default scale and rotation.
            if (v <= 0f) return@graphicsLayer
            val t = clamp01(v)
            if (correct) {
                // Scale peaks mid-animation, for example 1 + sin(π·0.5)·0.2 = 1.2 at t = 0.5, and
                // returns to 1 at t = 1.
                val s = 1f + sin(PI.toFloat() * t) * 0.20f
                scaleX = popScale(s); scaleY = scaleX
                rotationZ = sin(v * 9f) * 11f * (1f - t)
            } else {
                // Tilts to −13° at t = 0.5 and swings back to 0° at t = 1.
                rotationZ = sin(t * PI.toFloat()) * -13f
            }
        },
        size = if (large) 62.dp else 52.dp,
        color = practiceTint,
        shadowColor = practiceInk,
        elevation = 10.dp,
    )
}

@Composable
private fun QuestionCard(question: PracticeQuestion) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clayCard(RoundedCornerShape(30.dp), elevation = 18.dp)
            .padding(horizontal = 34.dp, vertical = 26.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        EyebrowPill(text = typeLabel(question), bg = practiceTint, ink = practiceInk)
        Spacer(Modifier.height(14.dp))
        Text(
            text = question.prompt,
            color = textInk,
            fontFamily = baloo,
            fontWeight = FontWeight.Bold,
            fontSize = 26.sp,
            lineHeight = 34.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/*
 * Shows the answer controls for one practice question and picks the input UI by question kind.
 * Each kind keeps the learner's provisional answer in Compose state remembered per dealKey,
 * and passes it to onAnswer only when the check button (or the keyboard's Done action for fill-in)
 * fires. While judgement is null, option cards show only Picked or Idle; once a judgement exists
 * they recolour to Correct or Wrong. Match questions go entirely to MatchBoard.
 */
/** Visual state of a single option card. */
private enum class OptionState { Idle, Picked, Correct, Wrong }

// ── answer-state helpers ────────────────────────────────────────────────────
private fun selectedIndex(state: MutableState<Int?>): Int? = state.value
/**
 * These wrappers only read or write the given MutableState; writing one triggers recomposition of
 * whatever read it.
 */
private fun selectIndex(state: MutableState<Int?>, value: Int?) { state.value = value }
private fun selectedFlag(state: MutableState<Boolean?>): Boolean? = state.value
private fun selectFlag(state: MutableState<Boolean?>, value: Boolean?) { state.value = value }
private fun typedText(state: MutableState<String>): String = state.value
private fun setTyped(state: MutableState<String>, value: String) { state.value = value }

// ── answer submit handlers ──────────────────────────────────────────────────
private fun submitOnImeAction(
    enabled: Boolean,
    onAnswer: (AnswerInput) -> Unit,
    state: MutableState<String>,
) {
    // The Done key bypasses CheckCta's enabled flag, so the same enabled and non-blank checks the
    // button uses are repeated here.
    if (enabled && typedText(state).isNotBlank()) {
        onAnswer(AnswerInput.BlankText(typedText(state)))
    }
}

/**
 * Sends the text exactly as typed, spaces included, with no checks of its own; blank or disabled
 * input is blocked only because CheckCta is disabled when canCheck is false.
 */
private fun submitFillAnswer(
    onAnswer: (AnswerInput) -> Unit,
    state: MutableState<String>,
) {
    onAnswer(AnswerInput.BlankText(typedText(state)))
}

/**
 * dealKey keys every remembered selection, so a new question starts with nothing picked; judgement
 * being non-null switches cards into result colouring.
 */
@Composable
private fun AnswerArea(
    question: PracticeQuestion,
    dealKey: Int,
    enabled: Boolean,
    judgement: Judgement?,
    onAnswer: (AnswerInput) -> Unit,
) {
    when (question) {
        is PracticeQuestion.Mcq -> {
            // Keyed on dealKey so a pick from the previous question does not carry over; starts
            // null, which keeps Check disabled.
            val selected = remember(dealKey) { mutableStateOf<Int?>(null) }
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // withIndex runs before chunked so each card keeps its original option index for
                // comparing with correctIndex; five options give rows [0,1], [2,3], [4].
                question.options.withIndex().chunked(2).forEach { rowItems ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        rowItems.forEach { (i, text) ->
                            val state =
                                if (judgement == null) {
                                    // Before judgement there are only two looks: the currently
                                    // picked card and the rest.
                                    if (selectedIndex(
                                            selected,
                                        ) == i
                                    ) {
                                        OptionState.Picked
                                    } else {
                                        OptionState.Idle
                                    }
                                } else {
                                    // Order matters: the correct option is marked Correct even if
                                    // it was not picked, and a picked card that is also correct
                                    // hits the first branch, so only a picked wrong card becomes
                                    // Wrong.
                                    when {
                                        i == question.correctIndex -> OptionState.Correct
                                        selectedIndex(selected) == i -> OptionState.Wrong
                                        else -> OptionState.Idle
                                    }
                                }
                            // Remembered per state object and option index so each card gets a
                            // stable click lambda across recompositions.
                            val onClick = remember(selected, i) { { selectIndex(selected, i) } }
                            OptionCard(
                                text = text,
                                state = state,
                                large = false,
                                enabled = enabled,
                                onClick = onClick,
                                modifier = Modifier.weight(1f),
                            )
                        }
                        // With an odd option count the last row holds one card; the weighted
                        // spacer takes the other half so that card stays half width, e.g. three
                        // options leave card 2 beside a spacer.
                        if (rowItems.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
            Spacer(Modifier.height(22.dp))
            // Check needs both the caller's enabled flag and a pick.
            val canCheck = enabled && selectedIndex(selected) != null
            val checkAction =
                remember(selected, onAnswer) {
                    {
                        // With no pick nothing is sent; the trailing Unit makes the lambda's type
                        // () -> Unit instead of the nullable result of let.
                        selectedIndex(selected)?.let {
                            onAnswer(
                                AnswerInput.McqChoice(it),
                            )
                        }
                        Unit
                    }
                }
            CheckCta(enabled = canCheck, onClick = checkAction)
        }

        is PracticeQuestion.TrueFalse -> {
            // Same reset-per-dealKey rule as the multiple-choice selection, with null meaning
            // neither True nor False chosen yet.
            val selected = remember(dealKey) { mutableStateOf<Boolean?>(null) }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // True is listed first, so it is the left card.
                listOf(true, false).forEach { value ->
                    val label = if (value) "True" else "False"
                    val state =
                        if (judgement == null) {
                            if (selectedFlag(
                                    selected,
                                ) == value
                            ) {
                                OptionState.Picked
                            } else {
                                OptionState.Idle
                            }
                        } else {
                            // Same order as multiple choice: the right answer shows Correct
                            // whether picked or not, and only a wrong pick shows Wrong.
                            when {
                                value == question.answer -> OptionState.Correct
                                selectedFlag(
                                    selected,
                                ) == value -> OptionState.Wrong
                                else -> OptionState.Idle
                            }
                        }
                    // Keyed on the state and the card's value so each of the two click lambdas
                    // stays stable.
                    val onClick = remember(selected, value) { { selectFlag(selected, value) } }
                    OptionCard(
                        text = label,
                        state = state,
                        large = true,
                        enabled = enabled,
                        onClick = onClick,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            Spacer(Modifier.height(22.dp))
            val canCheck = enabled && selectedFlag(selected) != null
            val checkAction =
                remember(selected, onAnswer) {
                    {
                        selectedFlag(selected)?.let {
                            onAnswer(
                                AnswerInput.TfChoice(it),
                            )
                        }
                        Unit
                    }
                }
            CheckCta(enabled = canCheck, onClick = checkAction)
        }

        is PracticeQuestion.FillBlank -> {
            // Text starts empty for each new dealKey, so a previous answer is never pre-filled.
            val typed = remember(dealKey) { mutableStateOf("") }
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth(0.8f)
                        .clayPressed(inputFill, RoundedCornerShape(24.dp))
                        .height(70.dp)
                        .padding(horizontal = 24.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder sits under the field in the same Box and shows only for an empty
                // string; a single space hides it while Check stays disabled.
                if (typedText(typed).isEmpty()) {
                    Text(
                        text = "Type your answer…",
                        color = faint,
                        fontSize = 16.sp,
                        fontFamily = inter,
                    )
                }
                // The Done handler is remembered with enabled among its keys because
                // submitOnImeAction reads the captured enabled value; without that key a cached
                // lambda would keep an old flag after enabled changes.
                BasicTextField(
                    value = typedText(typed),
                    onValueChange = remember(typed) { { value: String -> setTyped(typed, value) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled,
                    textStyle =
                        TextStyle(color = textInk, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter),
                    cursorBrush = SolidColor(practiceAccent),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions =
                        KeyboardActions(
                            onDone =
                                remember<KeyboardActionScope.() -> Unit>(
                                    typed,
                                    onAnswer,
                                    enabled,
                                ) { { submitOnImeAction(enabled, onAnswer, typed) } },
                        ),
                )
            }
            Spacer(Modifier.height(22.dp))
            // isNotBlank, not isNotEmpty, so whitespace-only text cannot be checked with the
            // button.
            val canCheck = enabled && typedText(typed).isNotBlank()
            val checkAction =
                remember(onAnswer, typed) {
                    {
                        // Safe to call unchecked here only because CheckCta receives canCheck,
                        // which already requires enabled and non-blank text.
                        submitFillAnswer(onAnswer, typed)
                        Unit
                    }
                }
            CheckCta(enabled = canCheck, onClick = checkAction)
        }

        is PracticeQuestion.Match -> {
            // Judgement is not passed on, so MatchBoard gets no result state from this function
            // and handles its own selection and check call.
            MatchBoard(question, dealKey, enabled, onAnswer)
        }
    }
}

/*
 * Draws one quiz answer card whose fill, rim, glow, elevation and text color all follow its
 * OptionState, with a one-shot motion whenever the state changes. A single Animatable runs from 0
 * to 1 when the state becomes Correct or Wrong and is reset to 0 for the other states. The
 * graphicsLayer block reads that progress to scale the card for Correct or slide it sideways for
 * Wrong.
 */
// A tappable answer option that pops when correct and shakes when wrong.
@Composable
private fun OptionCard(
    modifier: Modifier,
    text: String,
    state: OptionState,
    large: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Remembered so the progress survives recomposition; both motions share this one value.
    val anim = remember { Animatable(0f) }
    // Keyed on state, so a new state cancels the running animation. snapTo(0f) restarts the motion
    // from zero even if an earlier run left the value at 1.
    LaunchedEffect(state) {
        when (state) {
            OptionState.Correct -> {
                anim.snapTo(0f)
                anim.animateTo(1f, tween(560, easing = easeOutQuad))
            }
            OptionState.Wrong -> {
                anim.snapTo(0f)
                // The shake runs 460 ms, shorter than the 560 ms pop.
                anim.animateTo(1f, tween(460, easing = easeOutQuad))
            }
            else -> anim.snapTo(0f)
        }
    }
    val bg = when (state) {
        OptionState.Idle -> surfaceWhite
        OptionState.Picked -> practiceTint
        OptionState.Correct -> mindTint
        OptionState.Wrong -> reelsTint
    }
    // Used as rim, glow and text color for every state except Idle.
    val edge = when (state) {
        OptionState.Idle -> clayShade
        OptionState.Picked -> practiceInk
        OptionState.Correct -> successInk
        OptionState.Wrong -> alert
    }
    val base = modifier
        .mjTap(enabled = enabled, onClick = onClick)
        .graphicsLayer {
            // Reading anim.value inside the layer lambda means each animation frame redraws the
            // layer without recomposing the card.
            val t = anim.value
            when (state) {
                OptionState.Correct -> {
                    // sin(πt) goes 0, 1, 0 as t goes 0, 0.5, 1, so the pulse peaks at 0.08. At t =
                    // 0.5 the value passed to popScale is 1.08.
                    val pulse = sin(PI.toFloat() * clamp01(t)) * 0.08f
                    val s = popScale(1f + pulse)
                    scaleX = s; scaleY = s
                }
                OptionState.Wrong -> {
                    // 3πt gives one and a half sine periods, so the card swings back and forth
                    // three times. The offset shrinks toward zero at t = 1; at t = 1/6 it is about
                    // 9.2 dp of the 11 dp maximum.
                    val shake = sin(PI.toFloat() * t * 3f)
                    translationX = shake * (1f - clamp01(t)) * 11.dp.toPx()
                }
                else -> {}
            }
        }
    Box(
        base
            .clayCard(
                shape = RoundedCornerShape(20.dp),
                fill = bg,
                elevation = if (state == OptionState.Idle) 12.dp else 16.dp,
                rim = if (state == OptionState.Idle) brand else edge,
                rimAlpha = 0.45f,
                shadowTint = edge,
                shadowAlpha = 0.18f,
            )
            .heightIn(min = if (large) 100.dp else 82.dp)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (state == OptionState.Idle) textInk else edge,
            fontSize = if (large) 27.sp else 19.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = baloo,
            textAlign = TextAlign.Center,
            lineHeight = if (large) 33.sp else 25.sp,
        )
    }
}

/*
 * Renders the practice quiz's "Check" button as a single rounded row whose whole look dims when it
 * is disabled, with press handling passed to the shared mjSquish modifier.
 */
// It draws the check-answer button, whose opacity follows the enabled state.
@Composable
private fun CheckCta(enabled: Boolean, onClick: () -> Unit) {
    // Corner radius 31.dp is half of the 62.dp height, so the ends are full semicircles. The alpha
    // layer comes before the clay background, so a disabled button fades its surface and label
    // together. Width is the label plus 48.dp on each side.
    Row(
        Modifier
            .mjSquish(enabled, onClick)
            .graphicsLayer { alpha = if (enabled) 1f else 0.45f }
            .clayPracticeCta(RoundedCornerShape(31.dp), 16.dp)
            .height(62.dp)
            .padding(horizontal = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The label sits inside the faded layer, so at 0.45 alpha it dims along with the
        // background.
        Text("Check", color = Color.White, fontSize = 21.sp, fontFamily = baloo, fontWeight = FontWeight.Bold)
    }
}

/*
 * Renders a matching exercise in which each left chip must be joined to its right-hand partner by
 * tapping. The left column keeps the pair order and the right column is shuffled, but both columns
 * identify chips by the pair's original index, so a match is simply equal indices. Per-question
 * state records matched indices, the current left selection, the mismatch count and the wrong-tap
 * cue. Because that state is keyed on dealKey, a new question starts fresh. Once every pair
 * is locked, an effect reports the mismatch count exactly once.
 */
// Matching board: two columns of chips whose pairs the player joins by tapping.
@Composable
private fun MatchBoard(
    q: PracticeQuestion.Match,
    dealKey: Int,
    interactive: Boolean,
    onAnswer: (AnswerInput) -> Unit,
) {
    // The right-hand column is shown in a shuffled order.
    val rightOrder = remember(dealKey, q) { q.pairs.indices.shuffled() }
    // Pair indices already matched; one entry marks both the left and the right chip of that pair.
    val locked = remember(dealKey) { mutableStateOf<Set<Int>>(emptySet()) }
    val selectedLeft = remember(dealKey) { mutableStateOf<Int?>(null) }
    // Counts every wrong right-hand tap; this count is the reported outcome.
    val mismatches = remember(dealKey) { mutableStateOf(0) }
    // Incremented on each mismatch, so the chip gets a new nonzero value even when the same wrong
    // pair is tapped twice.
    val wrongCue = remember(dealKey) { mutableStateOf(0) }
    // -1 means no chip is flagged wrong.
    val wrongLeft = remember(dealKey) { mutableStateOf(-1) }
    val wrongRight = remember(dealKey) { mutableStateOf(-1) }
    // Guards against reporting the outcome more than once.
    val submitted = remember(dealKey) { mutableStateOf(false) }

    // Relaunches whenever the locked count grows, e.g. with four pairs it reports only after the
    // fourth match.
    LaunchedEffect(locked.value.size, dealKey) {
        if (submitted.value) return@LaunchedEffect
        // With zero pairs, 0 >= 0 holds at once, so it reports immediately and skips the pause.
        if (locked.value.size < q.pairs.size) return@LaunchedEffect
        // Set before the pause so a relaunch cannot report a second time.
        submitted.value = true
        // Pause briefly, then report the mistake count.
        if (q.pairs.isNotEmpty()) delay(340)
        // Three wrong taps before all pairs are matched gives MatchOutcome(3).
        onAnswer(AnswerInput.MatchOutcome(mismatches.value))
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start) {
            q.pairs.forEachIndexed { i, p ->
                MatchChip(
                    text = p.left,
                    matched = i in locked.value,
                    selected = selectedLeft.value == i,
                    shakeKey = if (wrongLeft.value == i) wrongCue.value else 0,
                    enabled = interactive && i !in locked.value,
                    onTap = {
                        selectedLeft.value = i
                    },
                )
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start) {
            // rightIdx is the original pair index, so it compares directly with the left
            // selection.
            rightOrder.forEach { rightIdx ->
                MatchChip(
                    text = q.pairs[rightIdx].right,
                    matched = rightIdx in locked.value,
                    selected = false,
                    shakeKey = if (wrongRight.value == rightIdx) wrongCue.value else 0,
                    enabled = interactive && rightIdx !in locked.value,
                    onTap = {
                        val sel = selectedLeft.value ?: return@MatchChip
                        if (sel in locked.value || rightIdx in locked.value) return@MatchChip
                        if (sel == rightIdx) {
                            // Locking disables both chips of the pair.
                            locked.value = locked.value + sel
                            // Clearing the selection means the next right tap needs a fresh left
                            // pick.
                            selectedLeft.value = null
                            wrongRight.value = -1
                        } else {
                            // A wrong tap keeps the left selection, so the player can try another
                            // right chip.
                            mismatches.value += 1
                            wrongLeft.value = sel
                            wrongRight.value = rightIdx
                            wrongCue.value += 1
                        }
                    },
                )
            }
        }
    }
}

/*
 * Renders one answer chip for a matching exercise and resolves a tap against the current
 * selection. onTileTapped reads the selected index from shared MutableState, then either adds the
 * tapped index to the matched set or counts a miss and a turn and stores both picks, and clears
 * the selection in both cases. MatchChip takes matched, selected and shakeKey as plain values,
 * picks its colours from them, and runs a decaying sideways shake whenever shakeKey changes to a
 * nonzero value. It also runs a scale pop when matched turns true.
 */
/**
 * Each helper only gets or sets the wrapped value with no checks, so callers do the arithmetic
 * themselves, as onTileTapped does for misses and turns.
 */
private fun readMatched(state: MutableState<Set<Int>>): Set<Int> = state.value

private fun readSelected(state: MutableState<Int?>): Int? = state.value

private fun readMisses(state: MutableState<Int>): Int = state.value

private fun writeMisses(state: MutableState<Int>, v: Int) { state.value = v }

private fun readTurns(state: MutableState<Int>): Int = state.value

private fun writeTurns(state: MutableState<Int>, v: Int) { state.value = v }

private fun readFirstPick(state: MutableState<Int>): Int = state.value

private fun writeFirstPick(state: MutableState<Int>, v: Int) { state.value = v }

private fun readSecondPick(state: MutableState<Int>): Int = state.value

private fun writeSecondPick(state: MutableState<Int>, v: Int) { state.value = v }

private fun readLocked(state: MutableState<Boolean>): Boolean = state.value

private fun writeLocked(state: MutableState<Boolean>, v: Boolean) { state.value = v }

// Resolves a pick against the current selection: a match is recorded, a mismatch
// counts a miss and remembers both picks; the selection is cleared either way.
private fun onTileTapped(
    idx: Int,
    selected: MutableState<Int?>,
    matched: MutableState<Set<Int>>,
    misses: MutableState<Int>,
    firstPick: MutableState<Int>,
    secondPick: MutableState<Int>,
    turns: MutableState<Int>,
) {
    // With no current selection the tap changes nothing: counters, picks and matches stay as they
    // were.
    val sel = readSelected(selected) ?: return
    // A match is decided by index equality alone, and because the matched value is a set, matching
    // an index that is already there leaves it unchanged.
    if (sel == idx) {
        setMatchedPairs(matched, readMatched(matched) + idx)
    } else {
        // Misses and turns rise together only on a mismatch, so after two wrong pairs both read 2.
        writeMisses(misses, readMisses(misses) + 1)
        // Both picks are overwritten on every mismatch, so they hold only the latest wrong pair;
        // selected 2 then tapped 5 stores 2 and 5.
        writeFirstPick(firstPick, sel)
        writeSecondPick(secondPick, idx)
        writeTurns(turns, readTurns(turns) + 1)
    }
    // Clearing after either branch means each resolved tap needs a fresh selection before the next
    // one counts.
    setMatchSelection(selected, null)
}

@Composable
private fun MatchChip(
    text: String,
    matched: Boolean,
    selected: Boolean,
    shakeKey: Int,
    enabled: Boolean,
    onTap: () -> Unit,
) {
    // remember keeps the animation value across recompositions, and the effect below restarts on
    // every new shakeKey, so the caller triggers a shake by changing the key.
    val shake = remember { Animatable(0f) }
    LaunchedEffect(shakeKey) {
        // Key 0 is skipped so the chip does not shake when first shown.
        if (shakeKey == 0) return@LaunchedEffect
        // Snapping to 0 restarts a shake that is already running instead of resuming from its
        // current value.
        shake.snapTo(0f)
        shake.animateTo(1f, animationSpec = tween(430, easing = easeOutQuad))
    }
    val pop = remember { Animatable(0f) }
    // Any change of matched resets pop to 0, but it animates to 1 over 480 ms only when matched
    // becomes true.
    LaunchedEffect(matched) {
        pop.snapTo(0f)
        if (matched) pop.animateTo(1f, animationSpec = tween(480, easing = easeOutBack))
    }
    val bg = when {
        matched -> practiceTint
        selected -> chipLavender
        else -> surfaceWhite
    }
    val fg = if (matched) practiceInk else clayShade
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .mjTap(enabled, onTap)
            .graphicsLayer {
                // Damped sideways shake while the shake animation runs
                val s = shake.value
                // The bounds keep the chip still at rest; s·3π spans three half waves, so at s =
                // 0.5 the offset is sin(1.5π)·0.5·10dp = −5dp, shrinking to 0 as s reaches 1.
                if (s > 0f && s < 1f) {
                    translationX = sin(s * PI.toFloat() * 3f) * (1f - s) * 10.dp.toPx()
                }
                if (matched) {
                    // The sine term peaks at 1 when its argument is π/2, giving sc = 1.07, and
                    // falls back to 1 at 0 and π.
                    val sc = 1f + sin(clamp01(pop.value) * PI.toFloat()) * 0.07f
                    scaleX = popScale(sc)
                    // Copying scaleX keeps the pop uniform in both directions.
                    scaleY = scaleX
                }
            }
            .clayCard(
                RoundedCornerShape(18.dp),
                bg,
                elevation = if (selected) 14.dp else 10.dp,
                rim = if (matched) practiceAccent else brand,
                rimAlpha = 0.4f,
                shadowTint = fg,
                shadowAlpha = 0.16f,
            )
            .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 lets the text take the free width, which pushes the check icon to the right
        // edge.
        Text(
            text,
            modifier = Modifier.weight(1f),
            color = if (matched) practiceInk else textInk,
            fontSize = 14.5.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = inter,
            lineHeight = 20.sp,
        )
        if (matched) {
            Spacer(Modifier.width(8.dp))
            MIcon("check", 17.dp, practiceAccent)
        }
    }
}

/*
 * Renders the quiz's answer-feedback banner as a Compose panel that slides up from below when a
 * Judgement arrives and slides back down when it is cleared. A LaunchedEffect keyed on the
 * incoming judgement animates an Animatable between 0 and 1. A remembered copy of the judgement
 * keeps the content drawn until the exit animation ends. The headline, colours and icon follow the
 * judgement's correct and revealed flags, and the Continue button hands control back through
 * onContinue.
 */
/**
 * Offset below the resting spot when rise is 0. At rise 0.5 the banner sits 150 dp lower than its
 * final position.
 */
private val BannerDrop = 300.dp

/** Answer feedback banner with rounded top corners that rises into view. Shows the
 *  correct/miss/reveal line, the correct answer on a miss, and the explanation if any;
 *  [onContinue] is called by the Continue button. */
@Composable
private fun FeedbackBanner(
  judgement: Judgement?,
  junior: Boolean,
  modifier: Modifier,
  onContinue: () -> Unit,
) {
  // This is cleared only after the downward animation reaches 0, so the old content stays visible
  // while the banner slides away.
  var shown by remember { mutableStateOf<Judgement?>(null) }
  val rise = remember { Animatable(0f) }
  // Latch the judgement so the exit animation still has content to slide down with.
  LaunchedEffect(judgement) {
    if (judgement != null) {
      shown = judgement
      rise.animateTo(1f, tween(420, easing = easeOutBack))
    } else {
      rise.animateTo(0f, tween(200, easing = easeInOutCubic))
      shown = null
    }
  }
  // With nothing latched, the composable returns before emitting any layout, so a hidden banner
  // draws nothing at all.
  val j = shown ?: return

  // Keying on junior and the judgement picks one random line per judgement. The headline then
  // stays stable across recompositions instead of changing whenever the banner recomposes.
  val line = remember(junior, j) {
    when {
      // Correct is tested first, so a judgement that is both correct and revealed still gets a
      // correct line. Reveal lines apply only when the answer was not correct.
      j.correct -> correctLines(junior).random()
      j.revealed -> revealLines(junior).random()
      else -> missLines(junior).random()
    }
  }
  // Only correct is tested here, so reveals share the miss tint and ink.
  val tint = if (j.correct) mindTint else reelsTint
  val ink = if (j.correct) successInk else alert

  Column(
    modifier = modifier
      .graphicsLayer {
        // Rise is read inside the graphicsLayer block, so the offset and alpha update at draw
        // time. For example, rise 0 gives 300 dp down and rise 1 gives no offset.
        translationY = (1f - rise.value) * BannerDrop.toPx()
        alpha = vis(rise.value)
      }
      .clayBar(
        RoundedCornerShape(topStart = 34.dp, topEnd = 34.dp),
        fill = tint,
        elevation = 22.dp,
        shadeColor = ink,
        topHighlight = 0.35f,
        rim = ink,
        rimAlpha = 0.06f,
      )
      .padding(start = 34.dp, top = 20.dp, end = 34.dp, bottom = 22.dp),
  ) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      Box(
        modifier = Modifier.clayChip(surfaceWhite, ink, CircleShape).size(48.dp),
        contentAlignment = Alignment.Center,
      ) { MIcon(if (j.correct) "check" else "cross", 24.dp, ink, strokeWidth = 2.6f) }
      Spacer(Modifier.width(16.dp))
      Column(modifier = Modifier.weight(1f)) {
        Text(line, color = ink, fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = baloo)
        // The answer row appears only when the answer was not correct and there is visible answer
        // text. Long answers are capped at two lines.
        if (!j.correct && j.correctAnswerText.isNotBlank()) {
          Spacer(Modifier.height(2.dp))
          Row(verticalAlignment = Alignment.Top) {
            Text(
              "Answer: ",
              color = muted,
              fontSize = 15.sp,
              fontWeight = FontWeight.Medium,
              fontFamily = inter,
            )
            Text(
              j.correctAnswerText,
              color = textInk,
              fontSize = 15.sp,
              fontWeight = FontWeight.SemiBold,
              fontFamily = inter,
              maxLines = 2,
            )
          }
        }
      }
      Spacer(Modifier.width(20.dp))
      Text(
        "Continue",
        color = Color.White,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = baloo,
        modifier = Modifier
          .mjSquish(onClick = onContinue)
          .clayGradient(
            if (j.correct) success else clayCoral,
            if (j.correct) successInk else clayCoralDeep,
            if (j.correct) success else clayCoral,
            if (j.correct) successInk else clayCoralShade,
            CircleShape,
            elevation = 12.dp,
          )
          .padding(horizontal = 34.dp, vertical = 15.dp),
      )
    }
    // The explanation shows for every outcome when non-blank and is limited to three lines.
    if (j.explanation.isNotBlank()) {
      Spacer(Modifier.height(10.dp))
      Text(j.explanation, color = textInk, fontSize = 14.5.sp, fontFamily = inter, lineHeight = 21.sp, maxLines = 3)
    }
  }
}

// ── State accessors ───────────────────────────────────────────────

private fun feedbackJudgement(state: MutableState<Judgement>): Judgement {
  // Reading value during composition registers the caller as a reader of this state, so later
  // writes can recompose it.
  return state.value
}

private fun setAnswerIndex(state: MutableState<Int?>, value: Int?) {
  // A null index is stored like any other value, and no range check against the question's options
  // is made here.
  state.value = value
}

private fun setAnswerFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun setAnswerText(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setMatchedPairs(state: MutableState<Set<Int>>, value: Set<Int>) {
  // The state holds whatever Set reference is passed, so later changes to that set object do not
  // go through this write.
  state.value = value
}

private fun setMatchSelection(state: MutableState<Int?>, value: Int?) {
  state.value = value
}

private fun setFeedbackJudgement(state: MutableState<Judgement>, value: Judgement) {
  state.value = value
}
