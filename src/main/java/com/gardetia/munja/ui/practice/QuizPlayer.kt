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
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.gardetia.munja.core.practice.AnswerInput
import com.gardetia.munja.core.practice.PracticeState
import com.gardetia.munja.core.practice.QuizSession
import com.gardetia.munja.core.theme.ThemeTier
import kotlin.math.abs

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
    val junior = tier.isJunior()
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
            shift.animateTo(-1f, tween(CardOutMillis, easing = EaseInOutCubic))
            shown = liveIndex
            deal += 1
        }
        // Both branches end here: the card jumps to the right edge (+1) and animates back to 0, so
        // even the first card slides in from the right.
        shift.snapTo(1f)
        shift.animateTo(0f, tween(CardInMillis, easing = EaseOutBack))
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
            shownIndex = deal,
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
                        deal = deal,
                        enabled = enabled,
                        judgement = pending,
                        onSubmit = submit,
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

private val BannerDrop = 300.dp
