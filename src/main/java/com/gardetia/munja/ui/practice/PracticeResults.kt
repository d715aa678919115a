/*
 * Plays the practice results as one timed scene, with a list of answered questions below it or
 * beside it. ResultsScreen owns one Animatable clock that runs from 0 to SceneSeconds in real
 * seconds. It hands that clock to CompactCelebration, ScoreRing, StarRow and ReviewColumn, and
 * ReviewColumn passes it on to each ReviewRowCard. Each animated element reads the clock inside
 * graphicsLayer or drawBehind and maps it through phase with its own cue, duration and easing, so
 * a frame only redraws and never recomposes. A full-screen overlay draws the confetti, and until
 * the clock ends a tap snaps it to the end so everything shows at once.
 */
package com.gardetia.munja.ui.practice

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.practice.PracticeState
import com.gardetia.munja.core.practice.QuizSummary
import com.gardetia.munja.core.practice.ReviewRow
import com.gardetia.munja.core.theme.ThemeTier
import com.gardetia.munja.ui.branding.*
import com.gardetia.munja.ui.common.*
import com.gardetia.munja.ui.theme.*
import kotlin.math.min
import kotlin.math.sin

/// Choreography (seconds on the results clock):
/// - **0.10** confetti bursts.
/// - **0.30** the ring draws clockwise as the score fills.
/// - **0.45** the mascot pops in with a wobble.
/// - **0.85** the score pops in inside the ring.
/// - **1.20** stars pop in one by one.
/// - **1.55** band copy fades up; **1.80** the review list slides in by row;
///   **2.15** the Go-again / New-practice CTAs pop.
private const val CueConfetti = 0.1f
private const val CueRing = 0.3f
private const val CueMascot = 0.45f
private const val CueScore = 0.85f
private const val CueStars = 1.2f
private const val CueCopy = 1.55f
private const val CueList = 1.8f
private const val CueCtas = 2.15f
/**
 * The ring fills from 0.30 s to 0.30 + 1.05 = 1.35 s on the clock, which is before the score pops
 * at 0.85 s plus its 0.6 s.
 */
private const val RingDur = 1.05f
/**
 * Must stay at or past the last cue plus its duration, so nothing is left half-shown when the
 * clock stops. The CTAs end at 2.15 + 0.5 = 2.65 and the last row cue ends at 2.25 + 0.45 = 2.70,
 * both under 2.9. The tween below uses 2900 ms so that the clock value equals elapsed seconds.
 * Change both together.
 */
private const val SceneSeconds = 2.9f
/**
 * Outer box of the ring; the stroke is drawn inside it (see ScoreRing).
 */
private val RingSize = 212.dp
private val RingStroke = 18.dp

// Rows from the tenth on share one cue.
private fun rowCue(index: Int): Float = CueList + min(index, 9) * 0.05f

/**
 * Declared on BoxScope so the confetti Spacer and the tap Box at the end can use matchParentSize
 * and cover the whole screen over either layout.
 */
@Composable
fun BoxScope.ResultsScreen(
    state: PracticeState,
    summary: QuizSummary,
    tier: ThemeTier,
    vm: PracticeViewModel,
) {
    // junior picks the larger mascot disc and is passed to bandLine for the headline copy.
    val junior = isJunior(tier)
    // Keyed on summary, so a new summary builds a fresh clock at 0 and the LaunchedEffect below
    // replays the whole scene.
    val progress = remember(summary) { Animatable(0f) }
    LaunchedEffect(summary) {
        // Linear easing over 2900 ms makes progress.value a plain seconds counter. Each element
        // applies its own easing through phase, not through this tween.
        progress.animateTo(SceneSeconds, tween(2900, easing = LinearEasing))
    }
    // derivedStateOf turns the per-frame clock into a boolean that only changes once, at the end.
    // ResultsScreen therefore recomposes to drop the skip overlay, not on every frame.
    val skippable by remember(progress) { derivedStateOf { progress.value < SceneSeconds } }

    // Remembered without a key, so the same particle field is reused when summary changes and the
    // clock restarts.
    val confetti = remember { confettiField() }
    val confettiPath = remember { Path() }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // At 900 dp or more the celebration and review sit side by side; below that they stack in
        // one scroll.
        val wide = maxWidth >= 900.dp
        if (!wide) {
            // Phone: single scrolling column, celebration above the review list.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 30.dp, vertical = 30.dp),
            ) {
                CompactCelebration(state, summary, junior, vm, progress)
                // compact = true makes the review list flow inside this column's scroll, not nest
                // a second vertical scroll in it.
                ReviewColumn(progress, summary, true)
            }
        } else {
            // Wide: LEFT celebration (centered, grows) and RIGHT review
            // (fixed 430, scrolls).
            Row(Modifier.fillMaxSize().padding(30.dp), horizontalArrangement = Arrangement.spacedBy(28.dp)) {
                // LEFT — celebration
                Column(
                    Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Same mascot block as in CompactCelebration; changes to one should be
                        // mirrored in the other.
                        MunjaMascotDisc(
                            Modifier.mjFloat().graphicsLayer {
                                val t = progress.value
                                val a = phase(t, CueMascot, 0.9f, easeOutBack)
                                alpha = vis(a)
                                val s = popScale(a); scaleX = s; scaleY = s
                                val into = t - CueMascot
                                // A 9° sine wobble at 7 rad/s (about a 0.9 s period). Its damping
                                // factor is 1 up to 0.4 s after the cue, 0.5 at 1.1 s and 0 from
                                // 1.8 s on, so the swing dies out and stays still. The clamp01(a)
                                // factor links the swing to the pop-in.
                                rotationZ = sin(into * 7f) * 9f * clamp01(1f - (into - 0.4f) / 1.4f) * clamp01(a)
                            },
                            if (junior) 132.dp else 104.dp,
                            practiceTint,
                            practiceInk,
                            16.dp,
                        )
                        Spacer(Modifier.width(20.dp))
                        ScoreRing(progress, summary)
                    }
                    Spacer(Modifier.height(20.dp))
                    StarRow(progress, summary.stars)
                    Spacer(Modifier.height(20.dp))
                    Text(
                        text = bandLine(summary.scorePercent, junior),
                        modifier = Modifier.widthIn(max = 460.dp).graphicsLayer {
                            val a = phase(progress.value, CueCopy, 0.5f, easeOutQuad)
                            // As a goes from 0 to 1, the line rises from 16 dp below its slot and
                            // fades in.
                            alpha = a; translationY = (1f - a) * 16.dp.toPx()
                        },
                        fontFamily = baloo, fontWeight = FontWeight.Bold, fontSize = 26.sp,
                        color = textInk, textAlign = TextAlign.Center, lineHeight = 33.sp,
                    )
                    // The topic line appears only when the quiz has a non-blank topic. A null quiz
                    // or a blank topic leaves it out, along with its spacer.
                    val topic = state.quiz?.topic?.takeIf { it.isNotBlank() }
                    if (topic != null) {
                        Spacer(Modifier.height(6.dp))
                        // Prefers the quiz's own difficulty and falls back to the screen state's
                        // difficulty when the quiz or its difficulty is null.
                        Text(
                            text = "$topic · ${difficultyLabel(state.quiz?.difficulty ?: state.difficulty)}",
                            fontFamily = inter, fontSize = 14.sp, color = muted,
                            modifier = Modifier.graphicsLayer { alpha = phase(progress.value, CueCopy + 0.1f, 0.5f, easeOutQuad) },
                        )
                    }
                    Spacer(Modifier.height(26.dp))
                    Row(
                        Modifier.graphicsLayer {
                            // The whole button row shares one cue, so both buttons appear
                            // together, rising 22 dp as they fade in.
                            val a = phase(progress.value, CueCtas, 0.5f, easeOutBack)
                            alpha = vis(a)
                            translationY = (1f - a) * 22.dp.toPx()
                            // The popScale argument runs only from 0.9 to 1.0 as a goes from 0 to
                            // 1, a much narrower range than the mascot's popScale(a).
                            val s = popScale(0.9f + a * 0.1f)
                            scaleX = s; scaleY = s
                        },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // Primary "Go again" button: mjSquish handles the press and calls
                        // vm.playAgain(); the clay style and 60 dp height follow it in the chain.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .mjSquish(onClick = { vm.playAgain() })
                                .clayPracticeCta(RoundedCornerShape(30.dp), 16.dp)
                                .height(60.dp)
                                .padding(horizontal = 32.dp),
                        ) {
                            MIcon("export", size = 19.dp, color = Color.White)
                            Spacer(Modifier.width(10.dp))
                            Text("Go again", color = Color.White, fontFamily = baloo, fontWeight = FontWeight.Bold, fontSize = 20.sp)
                        }
                        // Secondary action returns to setup through vm.backToSetup().
                        QuietPill("New practice", onClick = { vm.backToSetup() })
                    }
                }
                // RIGHT — review column
                ReviewColumn(progress, summary)
            }
        }
    }

    // Shared confetti overlay + skip tap (same shape in both layouts).
    Spacer(
        Modifier.matchParentSize().drawBehind {
            // The burst origin sits at 30% of the width and 40% of the height of the whole screen,
            // the same in both layouts. confettiPath is one Path reused across frames instead of a new
            // one per draw.
            drawConfetti(confetti, progress.value, CueConfetti, Offset(size.width * 0.3f, size.height * 0.4f), confettiPath)
        },
    )
    if (skippable) {
        // Declared after the confetti layer, so it sits on top and takes every press, buttons
        // included, until the clock ends. snapTo jumps the clock to the end and stops the running
        // animateTo. skippable then turns false and this Box leaves the tree, so later taps reach
        // the buttons.
        Box(Modifier.matchParentSize().pointerInput(Unit) { detectTapGestures(onPress = { progress.snapTo(SceneSeconds) }) })
    }
}

/**
 * Phone copy of the wide layout's left column, with extra top and bottom padding. It runs on the
 * same clock and cues, so both layouts play the same scene.
 */
@Composable
private fun CompactCelebration(
    state: PracticeState,
    summary: QuizSummary,
    junior: Boolean,
    vm: PracticeViewModel,
    progress: Animatable<Float, AnimationVector1D>,
) {
    Column(
        Modifier.fillMaxWidth().padding(top = 54.dp, bottom = 46.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            MunjaMascotDisc(
                Modifier.mjFloat().graphicsLayer {
                    val t = progress.value
                    val a = phase(t, CueMascot, 0.9f, easeOutBack)
                    alpha = vis(a)
                    val s = popScale(a); scaleX = s; scaleY = s
                    val into = t - CueMascot
                    rotationZ = sin(into * 7f) * 9f * clamp01(1f - (into - 0.4f) / 1.4f) * clamp01(a)
                },
                if (junior) 132.dp else 104.dp,
                practiceTint,
                practiceInk,
                16.dp,
            )
            Spacer(Modifier.width(20.dp))
            ScoreRing(progress, summary)
        }
        Spacer(Modifier.height(20.dp))
        StarRow(progress, summary.stars)
        Spacer(Modifier.height(20.dp))
        Text(
            text = bandLine(summary.scorePercent, junior),
            modifier = Modifier.widthIn(max = 460.dp).graphicsLayer {
                val a = phase(progress.value, CueCopy, 0.5f, easeOutQuad)
                alpha = a; translationY = (1f - a) * 16.dp.toPx()
            },
            fontFamily = baloo, fontWeight = FontWeight.Bold, fontSize = 26.sp,
            color = textInk, textAlign = TextAlign.Center, lineHeight = 33.sp,
        )
        val topic = state.quiz?.topic?.takeIf { it.isNotBlank() }
        if (topic != null) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = "$topic · ${difficultyLabel(state.quiz?.difficulty ?: state.difficulty)}",
                fontFamily = inter, fontSize = 14.sp, color = muted,
                modifier = Modifier.graphicsLayer { alpha = phase(progress.value, CueCopy + 0.1f, 0.5f, easeOutQuad) },
            )
        }
        Spacer(Modifier.height(26.dp))
        Row(
            Modifier.graphicsLayer {
                val a = phase(progress.value, CueCtas, 0.5f, easeOutBack)
                alpha = vis(a)
                translationY = (1f - a) * 22.dp.toPx()
                val s = popScale(0.9f + a * 0.1f)
                scaleX = s; scaleY = s
            },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .mjSquish(onClick = { vm.playAgain() })
                    .clayPracticeCta(RoundedCornerShape(30.dp), 16.dp)
                    .height(60.dp)
                    .padding(horizontal = 32.dp),
            ) {
                MIcon("export", size = 19.dp, color = Color.White)
                Spacer(Modifier.width(10.dp))
                Text("Go again", color = Color.White, fontFamily = baloo, fontWeight = FontWeight.Bold, fontSize = 20.sp)
            }
            QuietPill("New practice", onClick = { vm.backToSetup() })
        }
    }
}

// ── Score ring (draws clockwise) + score number ──

@Composable
private fun ScoreRing(progress: Animatable<Float, AnimationVector1D>, summary: QuizSummary) {
    // The ring fill is first-try correct answers over the total. A total of 0 gives 0, which
    // avoids a 0/0 NaN sweep. Example: 7 of 10 gives 0.7.
    val frac = if (summary.total == 0) 0f else summary.firstTryCorrect.toFloat() / summary.total
    Box(contentAlignment = Alignment.Center) {
        Spacer(
            Modifier.size(RingSize).drawBehind {
                // The stroke is centred on the arc path, so the path is inset by half a stroke on
                // each side to keep the whole stroke inside RingSize. With 212 dp and 18 dp, the
                // arc's bounding square is 194 dp.
                val inset = RingStroke.toPx()
                val topLeft = Offset(inset / 2, inset / 2)
                val sz = Size(size.width - inset, size.height - inset)
                // Track
                drawArc(
                    color = chipLavender, startAngle = 0f, sweepAngle = 360f, useCenter = false,
                    topLeft = topLeft, size = sz, style = Stroke(width = inset, cap = StrokeCap.Round),
                )
                // Filled, clockwise from 12 o'clock.
                val draw = phase(progress.value, CueRing, RingDur, easeOutQuad)
                // Example: frac 0.7 grows to a 252° sweep as draw reaches 1. A score of 0 keeps
                // the sweep at 0 for the whole scene.
                val sweep = 360f * frac * draw
                // Skips very small sweeps, so the fill is not drawn at all before it starts or for
                // a zero score, instead of showing as a round-capped stub on the track.
                if (sweep > 0.6f) {
                    drawArc(
                        color = practiceAccent, startAngle = -90f, sweepAngle = sweep, useCenter = false,
                        topLeft = topLeft, size = sz, style = Stroke(width = inset, cap = StrokeCap.Round),
                    )
                }
            },
        )
        Row(
            verticalAlignment = Alignment.Bottom,
            modifier = Modifier.graphicsLayer {
                // The score number and total pop together inside the ring at CueScore, with
                // popScale fed 0.5 to 1.0 as a rises.
                val a = phase(progress.value, CueScore, 0.6f, easeOutBack)
                alpha = vis(a)
                val s = popScale(0.5f + a * 0.5f)
                scaleX = s; scaleY = s
            },
        ) {
            Text("${summary.firstTryCorrect}", fontFamily = baloo, fontWeight = FontWeight.ExtraBold, fontSize = 58.sp, color = practiceInk)
            Spacer(Modifier.width(4.dp))
            // Bottom alignment plus 10 dp of bottom padding lifts the smaller "/ total" off the
            // big number's bottom edge.
            Text("/ ${summary.total}", fontFamily = baloo, fontWeight = FontWeight.Bold, fontSize = 24.sp, color = muted, modifier = Modifier.padding(bottom = 10.dp))
        }
    }
}

/**
 * Always draws three stars and fills the first `stars` of them. Example: stars = 2 fills two; 0 or
 * less fills none; anything above 3 fills all three.
 */
@Composable
private fun StarRow(progress: Animatable<Float, AnimationVector1D>, stars: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        (0 until 3).forEach { i ->
            val on = i < stars
            Box(
                contentAlignment = Alignment.TopStart,
                modifier = Modifier.graphicsLayer {
                    // Stars are staggered 0.16 s apart and start at 1.20, 1.36 and 1.52 s.
                    val a = phase(progress.value, CueStars + i * 0.16f, 0.6f, easeOutBack)
                    alpha = vis(a)
                    val s = popScale(a); scaleX = s; scaleY = s
                    // Each star turns from -40° to upright as a reaches 1, in step with its pop.
                    rotationZ = (1f - clamp01(a)) * -40f
                },
            ) {
                // Empty stars use the track colour and an outline, so the row still shows three
                // slots.
                MIcon("star", size = 46.dp, color = if (on) star else chipLavender, filled = on, strokeWidth = 2.2f)
            }
        }
    }
}

// ── Review list (slides in by row) ──

/// [compact] when true drops the inner scroll and fixed width; the surrounding
/// phone column already scrolls.
@Composable
private fun ReviewColumn(progress: Animatable<Float, AnimationVector1D>, summary: QuizSummary, compact: Boolean = false) {
    // Both branches build the same header and rows. Only the width and scroll setup differ, so
    // edits to the content must be made in both.
    if (compact) {
        // Compact: header then the rows, no inner scroll.
        Column(Modifier.fillMaxWidth()) {
            Text(
                "Look back",
                modifier = Modifier.graphicsLayer {
                    // The header fades in at 1.70 s, 0.1 s before the first row at 1.80 s.
                    val a = phase(progress.value, CueList - 0.1f, 0.4f, easeOutQuad)
                    alpha = a
                },
                fontFamily = baloo, fontWeight = FontWeight.Bold, fontSize = 21.sp,
                color = textInk,
            )
            Spacer(Modifier.height(12.dp))
            Column(Modifier.fillMaxWidth()) {
                // The row index sets each card's cue through rowCue, so list order is reveal
                // order.
                summary.rows.forEachIndexed { index, row -> ReviewRowCard(progress, row, index) }
                Spacer(Modifier.height(8.dp))
            }
        }
    } else {
        // Wide: fixed-width column whose row list scrolls on its own.
        Column(Modifier.width(430.dp).fillMaxHeight()) {
            Text(
                "Look back",
                modifier = Modifier.graphicsLayer {
                    val a = phase(progress.value, CueList - 0.1f, 0.4f, easeOutQuad)
                    alpha = a
                },
                fontFamily = baloo, fontWeight = FontWeight.Bold, fontSize = 21.sp,
                color = textInk,
            )
            Spacer(Modifier.height(12.dp))
            // weight(1f) gives the list whatever height is left under the header, so only the rows
            // scroll and the header stays put.
            Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
                summary.rows.forEachIndexed { index, row -> ReviewRowCard(progress, row, index) }
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}

/**
 * One reviewed question as a card, with a status chip, the prompt, and an explanation when there
 * is one.
 */
@Composable
private fun ReviewRowCard(progress: Animatable<Float, AnimationVector1D>, row: ReviewRow, index: Int) {
    // The checks run in order, so firstTry wins over learned for the chip colours, and neither
    // flag gives the third palette.
    val tint = when {
        row.firstTry -> mindTint
        row.learned -> reelsTint
        else -> flashTint
    }
    val ink = when {
        row.firstTry -> successInk
        row.learned -> alert
        else -> flashInk
    }
    // The icon depends only on learned, separately from the colour choice above.
    val iconName = if (row.learned) "cross" else "check"
    // The bottom padding sits before graphicsLayer, so the gap between cards is not faded or
    // shifted. The clay card and its content come after the layer, so they fade in and slide 30 dp
    // from the right together.
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp)
            .graphicsLayer {
                val a = phase(progress.value, rowCue(index), 0.45f, easeOutQuad)
                alpha = a
                translationX = (1f - a) * 30.dp.toPx()
            }
            .clayCard(RoundedCornerShape(18.dp), elevation = 8.dp)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier.clayChip(tint, ink, CircleShape)
                .size(32.dp),
        ) { MIcon(iconName, size = 16.dp, color = ink, strokeWidth = 2.4f) }
        Spacer(Modifier.width(11.dp))
        Column(Modifier.weight(1f)) {
            Text(row.question.prompt, fontFamily = inter, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, color = textInk, lineHeight = 20.sp, maxLines = 2)
            // The explanation line and its spacer show only when the explanation has non-blank
            // text, and both text lines are capped at two lines.
            if (row.question.explanation.isNotBlank()) {
                Spacer(Modifier.height(3.dp))
                Text(row.question.explanation, fontFamily = inter, fontSize = 12.5.sp, color = faint, lineHeight = 17.sp, maxLines = 2)
            }
        }
    }
}
