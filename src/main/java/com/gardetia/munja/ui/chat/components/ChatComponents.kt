/*
 * Builds the chat screen's pieces: the student and Munja message rows, the owl avatar pod, the
 * typing indicator, the composer with its send button, and the empty-conversation greeting. New
 * turns and the typing card share one pop-in: an Animatable runs from 0 to 1 along the
 * overshooting EaseOutBack curve, and a graphics layer turns that progress into alpha, rise and
 * scale around a bottom corner. Message rows animate only when the caller passes play = true; with
 * play false they appear at once. The composer keeps no text of its own: the caller owns value and
 * receives each accepted edit through onChange.
 */
package com.gardetia.munja.ui.chat.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.chat.Author
import com.gardetia.munja.core.chat.Message
import com.gardetia.munja.core.chat.MessageKind
import com.gardetia.munja.core.theme.ThemeTier
import com.gardetia.munja.ui.branding.MunjaMascot
import com.gardetia.munja.ui.chat.AnswerBlocks
import com.gardetia.munja.ui.chat.MAX_MESSAGE_CHARS
import com.gardetia.munja.ui.chat.ReplyBodyStyle
import com.gardetia.munja.ui.common.mjEaseOutBack
import com.gardetia.munja.ui.common.mjFloat
import com.gardetia.munja.ui.common.mjSquish
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.chatAccent
import com.gardetia.munja.ui.theme.clayBubble
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.clayPressed
import com.gardetia.munja.ui.theme.faint
import com.gardetia.munja.ui.theme.hubTint
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.practiceInk
import com.gardetia.munja.ui.theme.practiceTint
import com.gardetia.munja.ui.theme.surfaceWhite
import com.gardetia.munja.ui.theme.textInk
import kotlin.math.abs
import kotlin.math.sin

/** The composer placeholder — the offline promise in one line. */
private const val ComposerPlaceholder = "No internet — just your studies 🔒"

/** Pop-in durations. */
private const val PodEnterMillis = 500
/**
 * Student bubbles take 650 ms to pop in and reply rows take 700 ms, so a reply settles a little
 * more slowly than a student message.
 */
private const val StudentEnterMillis = 650
private const val ReplyEnterMillis = 700

/** Typing-indicator loop period. */
private const val DotCycleMillis = 1257

/** Owl-pod size for conversation rows and the typing row. */
private val OwlChipSize = 40.dp

/** Student chat bubble width cap. */
private val StudentBubbleMaxWidth = 520.dp

/** Munja reply card width cap. */
val MunjaCardMaxWidth = 608.dp

/** Munja's card: a tight top-start corner, the other three generously rounded. */
val MunjaCardShape = RoundedCornerShape(topStart = 6.dp, topEnd = 26.dp, bottomEnd = 26.dp, bottomStart = 26.dp)
/**
 * The student bubble's tight 6 dp corner is bottom-end, next to the right edge where the bubble is
 * anchored. Munja's card has its tight corner at top-start, beside the owl pod.
 */
private val StudentBubbleShape = RoundedCornerShape(24.dp, 24.dp, 6.dp, 24.dp)
val RowGap = 12.dp
private val ComposerPillHeight = 66.dp
/**
 * The send button is 62 dp, just under the 66 dp minimum height of the composer pill beside it.
 */
private val SendButtonSize = 62.dp
/**
 * Each typing dot rises by at most this much, at the peak of its wave.
 */
private val DotBounce = 5.dp

/** The overshoot curve for pop-ins. */
internal val EaseOutBack: Easing = mjEaseOutBack

/**
 * Animates from the current value up to 1 with EaseOutBack and no delay. Because the curve
 * overshoots, the value goes briefly above 1 before it settles.
 */
private suspend fun Animatable<Float, AnimationVector1D>.animateEnterPop(durationMs: Int) {
  animateTo(
    1f,
    animationSpec =
      tween(durationMillis = durationMs, delayMillis = 0, easing = EaseOutBack),
  )
}

/**
 * Transform origins for scaling from a corner: bottom-end for right-anchored student bubbles,
 * bottom-start for Munja's rows and the typing card.
 */
private val BottomEnd = TransformOrigin(1f, 1f)
private val BottomStart = TransformOrigin(0f, 1f)

/** Pops a new chat turn in: fades in, rises by [rise] and scales from [fromScale] up to 1
 *  around [origin]. Does nothing when [play] is false. */
private fun Modifier.enterPop(play: Boolean, millis: Int, rise: Dp, fromScale: Float, origin: TransformOrigin) =
    if (!play) this else composed {
        // Progress is remembered for each call site, and LaunchedEffect(Unit) starts it once, on
        // first composition, so later recompositions do not replay the pop.
        val t = remember { Animatable(0f) }
        LaunchedEffect(Unit) { t.animateEnterPop(millis) }
        graphicsLayer {
            val f = t.value
            // Opacity reaches full at a quarter of the progress (0.25 × 4 = 1), and the clamp
            // keeps it at 1 while the curve overshoots past 1.
            alpha = (f * 4f).coerceIn(0f, 1f)
            // At f = 0 the content sits rise pixels below its place. At 1 it is in place, and
            // during overshoot (f > 1) it briefly goes slightly above.
            translationY = (1f - f) * rise.toPx()
            // Linear blend from fromScale to 1. For a student bubble (0.65) at f = 0.5, s = 0.65 +
            // 0.35 × 0.5 = 0.825. Overshoot past f = 1 briefly scales above 1.
            val s = fromScale + (1f - fromScale) * f
            scaleX = s
            scaleY = s
            transformOrigin = origin
        }
    }

/** The owl in its pastel pod — Munja's crest for conversation rows and the typing row. */
@Composable
fun MunjaAvatar(size: Dp = OwlChipSize, mascotSize: Dp = size * 0.7f) {
    // A round pastel chip sized to size, with the mascot centred in it. With the defaults, 40 dp
    // gives a 28 dp owl (40 × 0.7).
    Box(
        modifier = Modifier.clayChip(practiceTint, practiceInk, CircleShape).size(size),
        contentAlignment = Alignment.Center,
    ) {
        MunjaMascot(size = mascotSize)
    }
}

/**
 * One turn. Student bubbles are solid and right-anchored; Munja's are a
 * two-column row: the owl pod sits in the gutter, and one card holds
 * everything else — the answer blocks included. Redirect and rate-limit
 * replies tint the card with the hub color.
 *
 * [tier] is currently unused.
 */
@Composable
fun MessageRow(message: Message, tier: ThemeTier, modifier: Modifier = Modifier, play: Boolean = false) {
    // Any author other than Student is drawn as a Munja reply.
    if (message.author == Author.Student) {
        Row(modifier = modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // Only the bubble pops in, rising 63 dp from 65% scale around its bottom-end corner.
            // The bubble is capped at 520 dp, and the Row's End arrangement pushes it to the
            // right.
            Text(
                text = message.plain,
                modifier = Modifier
                    .enterPop(play, StudentEnterMillis, 63.dp, 0.65f, BottomEnd)
                    .widthIn(max = StudentBubbleMaxWidth)
                    .clayBubble(StudentBubbleShape)
                    .padding(horizontal = 20.dp, vertical = 14.dp),
                color = Color.White,
                fontFamily = inter,
                fontWeight = FontWeight.Medium,
                fontSize = 15.5.sp,
                lineHeight = 22.sp,
            )
        }
    } else {
        // Redirect and rate-limited replies get the hub tint; every other kind uses the white card
        // fill.
        val hub = message.kind == MessageKind.Redirect || message.kind == MessageKind.RateLimited
        // The pop-in is applied to the whole row, so the avatar and the card rise 16 dp and scale
        // from 85% together around the bottom-start corner.
        Row(
            modifier = modifier
                .fillMaxWidth()
                .enterPop(play, ReplyEnterMillis, 16.dp, 0.85f, BottomStart),
            horizontalArrangement = Arrangement.spacedBy(RowGap),
            verticalAlignment = Alignment.Top,
        ) {
            MunjaAvatar()
            Box(
                modifier = Modifier
                    .widthIn(max = MunjaCardMaxWidth)
                    .clayCard(MunjaCardShape, fill = if (hub) hubTint else surfaceWhite, elevation = 12.dp)
                    .padding(horizontal = 22.dp, vertical = 17.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Structured blocks when there are any, otherwise the plain reply text.
                if (message.blocks.isNotEmpty()) {
                    // The play flag is passed on, so block-level animation runs only for a row
                    // that is itself popping in.
                    AnswerBlocks(message.blocks, animated = play)
                } else {
                    Text(text = message.plain, style = ReplyBodyStyle)
                }
            }
        }
    }
}

/** "Munja is typing…" — the owl on duty, three dots bouncing in a staggered wave. */
@Composable
fun TypingDots(modifier: Modifier = Modifier) {
    // The dot card pops in from its bottom-start corner.
    val enter = remember { Animatable(0f) }
    // Uses the same pop curve as message rows, but a hand-built graphics layer that fades and
    // scales without any rise.
    LaunchedEffect(Unit) { enter.animateEnterPop(PodEnterMillis) }
    val phase = rememberInfiniteTransition(label = "typing")
    // A linear phase that sweeps 0 to 2π radians every 1257 ms and then restarts.
    val t by phase.animateFloat(
        initialValue = 0f,
        targetValue = 2 * Math.PI.toFloat(),
        animationSpec = infiniteRepeatable(tween(DotCycleMillis, easing = LinearEasing)),
        label = "dotPhase",
    )
    // The semantics description lets screen readers announce the indicator; the dots themselves
    // carry no text.
    Row(
        modifier = modifier.semantics { contentDescription = "Munja is typing" },
        horizontalArrangement = Arrangement.spacedBy(RowGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MunjaAvatar()
        Row(
            modifier = Modifier
                .graphicsLayer {
                    alpha = (enter.value * 4f).coerceIn(0f, 1f)
                    // Scale is kept at 0.001 or above, so the card starts near-invisible but never
                    // at exactly zero size.
                    scaleX = enter.value.coerceAtLeast(0.001f)
                    scaleY = enter.value.coerceAtLeast(0.001f)
                    transformOrigin = BottomStart
                }
                .clayCard(MunjaCardShape, elevation = 12.dp)
                .padding(horizontal = 20.dp, vertical = 17.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Dot i gets alpha 0.4 + 0.3i (0.4, 0.7, 1.0), so the dots grow more solid from left
            // to right.
            repeat(3) { i ->
                Box(
                    modifier = Modifier
                        .graphicsLayer {
                            // abs(sin) only lifts a dot (negative Y is up) and repeats every π, so
                            // each dot bounces twice per phase loop. The 0.55-radian offset per
                            // index makes the staggered wave.
                            translationY = -DotBounce.toPx() * abs(sin(t + i * 0.55f))
                        }
                        .size(9.dp)
                        .clip(CircleShape)
                        .background(chatAccent.copy(alpha = 0.4f + i * 0.3f)),
                )
            }
        }
    }
}

/**
 * The composer: a clay-pressed pill that grows up to five lines, plus a round
 * send button. The IME send action sends only when enabled and the text isn't
 * blank; input is capped at 2000 characters. The placeholder doubles as the
 * offline promise.
 */
@Composable
fun Composer(value: String, onChange: (String) -> Unit, send: () -> Unit, enabled: Boolean) {
    // The send button and the keyboard Send action both require an enabled composer and text with
    // something besides whitespace.
    val sendable = enabled && value.isNotBlank()
    Row(
        modifier = Modifier.fillMaxWidth().imePadding(),
        horizontalArrangement = Arrangement.spacedBy(RowGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the pill all the width left after the send button and the 12 dp gap.
        Box(
            modifier = Modifier
                .weight(1f)
                .clayPressed(surfaceWhite, CircleShape, elevation = 10.dp)
                .heightIn(min = ComposerPillHeight)
                .padding(horizontal = 26.dp, vertical = 14.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // An edit that would pass MAX_MESSAGE_CHARS is dropped whole, not truncated: a paste
            // that overflows the cap leaves the text unchanged.
            BasicTextField(
                value = value,
                onValueChange = { if (it.length <= MAX_MESSAGE_CHARS) onChange(it) },
                textStyle = TextStyle(
                    color = textInk, fontFamily = inter, fontWeight = FontWeight.Medium,
                    fontSize = 15.5.sp, lineHeight = 21.sp,
                ),
                cursorBrush = SolidColor(chatAccent),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { if (enabled && value.isNotBlank()) send() }),
                maxLines = 5,
                modifier = Modifier.fillMaxWidth(),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The placeholder shows only for an empty value. Whitespace-only text
                        // hides it, yet still cannot be sent.
                        if (value.isEmpty()) {
                            Text(ComposerPlaceholder, color = faint, fontFamily = inter, fontSize = 15.5.sp)
                        }
                        // The field is drawn after the placeholder, so it sits on top of it in the
                        // same CenterStart box.
                        inner()
                    }
                },
            )
        }
        // When not sendable, mjSquish disables clicks and the button is drawn at half opacity.
        Box(
            modifier = Modifier
                .semantics { contentDescription = "Send message" }
                .mjSquish(enabled = sendable, onClick = send)
                .alpha(if (sendable) 1f else 0.5f)
                .clayBubble(CircleShape, elevation = 14.dp)
                .size(SendButtonSize),
            contentAlignment = Alignment.Center,
        ) {
            Text("↑", color = Color.White, fontFamily = baloo, fontWeight = FontWeight.Bold, fontSize = 26.sp)
        }
    }
}

/**
 * Empty conversation: the owl floats in its chip pod above a greeting. Junior
 * gets a bigger owl and a hello by name.
 */
@Composable
fun WelcomeState(name: String, tier: ThemeTier) {
    // Only the Junior tier gets the larger pod and owl, the name greeting and the bigger headline.
    // Every other tier shares the plain prompt.
    val junior = tier == ThemeTier.Junior
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .mjFloat()
                .clayChip(practiceTint, practiceInk, CircleShape, elevation = 14.dp)
                .size(if (junior) 168.dp else 108.dp),
            contentAlignment = Alignment.Center,
        ) {
            MunjaMascot(size = if (junior) 120.dp else 72.dp)
        }
        Text(
            text =
                if (junior) "Hi ${name.ifBlank { "there" }}! Ask me anything about your studies."
                else "What would you like to work on?",
            modifier = Modifier.padding(top = 18.dp),
            color = textInk,
            fontFamily = baloo, fontWeight = FontWeight.Bold,
            fontSize = if (junior) 26.sp else 22.sp,
            textAlign = TextAlign.Center,
        )
    }
}
