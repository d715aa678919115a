/*
 * Holds the shared pieces of the practice screens: easing curves with phase() for timed progress,
 * a popIn entrance modifier, tone-dependent copy, and small pill widgets. popIn runs an Animatable
 * from 0 to 1 whenever its key changes, and the layer maps that one value through vis and popScale
 * into opacity, rise and scale. The copy helpers take a junior flag, which isJunior derives from
 * the theme tier. The widgets share clayChip styling on a circle shape, with padding applied after
 * it.
 */
package com.gardetia.munja.ui.practice

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gardetia.munja.core.practice.Difficulty
import com.gardetia.munja.core.theme.ThemeTier
import com.gardetia.munja.ui.common.mjEaseOutBack
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.chipLavender
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.clayShade
import com.gardetia.munja.ui.theme.flashInk
import com.gardetia.munja.ui.theme.flashTint
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.labelMuted
import com.gardetia.munja.ui.theme.practiceAccent
import com.gardetia.munja.ui.theme.practiceInk
import com.gardetia.munja.ui.theme.practiceTint
import com.gardetia.munja.ui.theme.surfaceWhite

// Shared building blocks and copy helpers for the practice screens.

val easeOutBack: Easing = mjEaseOutBack

// --- motion ----------------------------------------------------------------------------

val easeInOutCubic = CubicBezierEasing(0.65f, 0f, 0.35f, 1f)
/**
 * easeInOutCubic and easeOutQuad are shared curves for phase(); popIn uses easeOutBack instead.
 */
val easeOutQuad = CubicBezierEasing(0.25f, 0.46f, 0.45f, 0.94f)

/** Eased progress of [t] within [start, start + dur]: 0 before, 1 after. */
fun phase(t: Float, start: Float, dur: Float, ease: Easing): Float =
    if (t <= start) 0f else if (t >= start + dur) 1f else ease.transform((t - start) / dur)

/** clamp(v,0,1). */
fun clamp01(v: Float) = v.coerceIn(0f, 1f)

/** `clamp(e*4,0,1)` — fast opacity fade. */
fun vis(e: Float) = clamp01(e * 4f)

/** `popIn`: opacity fades quickly (vis), translate rises, scale settles with easeOutBack. */
fun Modifier.popIn(key: Any?, millis: Int = 460, rise: Dp = 14.dp, fromScale: Float = 0.92f): Modifier =
    composed {
        // Keyed on key, so a new key creates a fresh Animatable at 0 and the entrance plays again,
        // while recompositions with the same key keep the current value.
        val anim = remember(key) { Animatable(0f) }
        // Keyed the same way as the Animatable, so the animation relaunches exactly when the
        // Animatable is replaced.
        LaunchedEffect(key) { anim.animateTo(1f, tween(millis, easing = easeOutBack)) }
        // anim.value is read inside the layer block, so each animation frame updates the drawn
        // layer without recomposing the content.
        graphicsLayer {
            val v = anim.value
            // vis scales progress by 4, so opacity is full once v reaches 0.25; at v = 0.1 alpha
            // is 0.4, while the rise and scale keep moving.
            alpha = vis(v)
            // At v = 0 the content sits the full rise below its place, and at v = 1 the offset is
            // zero.
            translationY = rise.toPx() * (1f - v)
            // Linear from fromScale to 1: with the default 0.92 and v = 0.5, s = 0.96.
            val s = fromScale + (1f - fromScale) * v
            scaleX = popScale(s)
            // Y copies X, so the scaling stays uniform.
            scaleY = scaleX
        }
    }

/** Keeps the layer scale from reaching zero. */
fun popScale(e: Float) = if (e < 0.001f) 0.001f else e

// --- copy ------------------------------------------------------------------------------

fun correctLines(junior: Boolean): List<String> =
    if (junior) listOf("Yes! \uD83C\uDF89", "Nailed it!", "Spot on!", "That's the one!", "Brilliant!", "Nice thinking!")
    else listOf("Correct.", "That's right.", "Exactly.", "Well reasoned.", "Good call.")

/**
 * As with correctLines, the flag picks the tone, and the two lists differ in size (4 versus 3), so
 * any index must stay within the size of the list returned.
 */
fun missLines(junior: Boolean): List<String> =
    if (junior) listOf("Not quite — it'll come back!", "Close one!", "Almost there.", "Good try — one more go.")
    else listOf("Not quite.", "Close, but not this one.", "Almost — it comes back later.")

fun revealLines(junior: Boolean): List<String> =
    if (junior) listOf("Now you know it \uD83D\uDCA1", "Keep this one — now you know it.", "Learned it! On we go.")
    else listOf("Now you know it.", "Worth remembering this one.")

/**
 * Unlike the other copy, this list has no junior or standard variant.
 */
val loadingLines = listOf("Cooking up your questions… \uD83C\uDF73", "Sharpening pencils… \u270F\uFE0F", "Reading through your chapter…", "Picking the good ones…", "Shuffling the answers…")

/** Result-screen headline for an accuracy %. */
fun bandLine(percent: Int, junior: Boolean): String = when {
    // Bands are checked from the highest threshold down, and the first match wins: 95 lands here
    // in the 90 band, 59 falls to the 30 band, and anything above 100 still counts as perfect.
    percent >= 100 -> if (junior) "A perfect round! Every single one. \uD83C\uDF89" else "A perfect round — all of them."
    percent >= 90 -> if (junior) "Brilliant — that's nearly all of them!" else "Strong round — nearly all of them."
    percent >= 60 -> if (junior) "Nice work! You've got most of this." else "Solid — you have most of this."
    percent >= 30 -> if (junior) "Good effort — you're getting there!" else "You're getting there."
    else -> if (junior) "So close! One more round?" else "Every round teaches you something. Go again?"
}

/**
 * This is a when expression over the enum with no else, so adding a Difficulty constant stops
 * compiling until it gets a label here.
 */
fun difficultyLabel(d: Difficulty): String = when (d) {
    Difficulty.EASY -> "Easy"
    Difficulty.MEDIUM -> "Medium"
    Difficulty.HARD -> "Hard"
    Difficulty.MIXED -> "Mixed"
}

/**
 * Only the Junior tier counts as junior; every other tier gets the standard copy.
 */
fun isJunior(tier: ThemeTier): Boolean = tier == ThemeTier.Junior

// --- shared widgets --------------------------------------------------------------------

/** Small tag pill. */
@Composable
fun EyebrowPill(text: String, bg: Color, ink: Color) {
    // clayChip comes before padding, so the chip styling spans the padded area around the text.
    Text(
        text = text,
        modifier = Modifier
            .clayChip(tint = bg, shadeInk = ink, shape = CircleShape)
            .padding(horizontal = 12.dp, vertical = 5.dp),
        color = ink, fontSize = 11.sp, fontWeight = FontWeight.Bold,
        fontFamily = inter, letterSpacing = 1.sp,
    )
}

/** A muted semi-bold label sitting above a control. */
@Composable
fun FieldLabel(text: String) {
    // Uses the same inter font as the pills, but in the muted colour and without a chip.
    Text(text, color = labelMuted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter)
}

/** Streak pill showing the day count. */
@Composable
fun StreakChip(streak: Int) {
    // Emoji and count are vertically centred in one chip, with a fixed 7 dp gap between them.
    Row(
        Modifier
            .clayChip(tint = flashTint, shadeInk = flashInk, shape = CircleShape, elevation = 8.dp, shadowTint = flashInk, shadowAlpha = 0.22f)
            .padding(horizontal = 16.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("\uD83D\uDD25", fontSize = 15.sp)
        Spacer(Modifier.width(7.dp))
        // The count is inserted as given, so 1 gives "1-day streak" and 0 gives "0-day streak".
        Text("$streak-day streak", color = flashInk, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = inter)
    }
}

/** Selectable pill chip. */
@Composable
fun SelectChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // mjTap is applied first, so the tap target covers the chip and its padding; selection only
    // swaps the chip style and text colour, with the same padding either way.
    Text(
        label,
        modifier = Modifier
            .mjTap(onClick = onClick)
            .then(
                if (selected) Modifier.clayChip(tint = practiceTint, shadeInk = practiceInk, shape = CircleShape, elevation = 6.dp, shadowTint = practiceAccent, shadowAlpha = .35f)
                else Modifier.clayChip(tint = surfaceWhite, shadeInk = clayShade, shape = CircleShape)
            )
            .padding(horizontal = 17.dp, vertical = 11.dp),
        color = if (selected) practiceInk else labelMuted,
        fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter,
    )
}

/** Quiet pill button. */
@Composable
fun QuietPill(label: String, onClick: () -> Unit) {
    // This uses the same tap-then-chip order as SelectChip, but it has one fixed style, with
    // larger padding and baloo type.
    Text(
        label,
        modifier = Modifier
            .mjTap(onClick = onClick)
            .clayChip(tint = chipLavender, shadeInk = clayShade, shape = CircleShape, elevation = 10.dp, shadowTint = clayShade, shadowAlpha = 0.3f)
            .padding(horizontal = 28.dp, vertical = 14.dp),
        color = practiceInk, fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = baloo,
    )
}

/** Gap between chips in a chip row. */
val chipGap = Arrangement.spacedBy(9.dp)
