/*
 * Draws one quiz answer card whose fill, rim, glow, elevation and text color all follow its
 * OptionState, with a one-shot motion whenever the state changes. A single Animatable runs from 0
 * to 1 when the state becomes Correct or Wrong and is reset to 0 for the other states. The
 * graphicsLayer block reads that progress to scale the card for Correct or slide it sideways for
 * Wrong.
 */
package com.gardetia.munja.ui.practice

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.theme.alert
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.brand
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.clayShade
import com.gardetia.munja.ui.theme.mindTint
import com.gardetia.munja.ui.theme.practiceInk
import com.gardetia.munja.ui.theme.practiceTint
import com.gardetia.munja.ui.theme.reelsTint
import com.gardetia.munja.ui.theme.successInk
import com.gardetia.munja.ui.theme.surfaceWhite
import com.gardetia.munja.ui.theme.textInk
import kotlin.math.PI
import kotlin.math.sin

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
                    val pulse = sin(PI.toFloat() * t.clamp01()) * 0.08f
                    val s = (1f + pulse).popScale()
                    scaleX = s; scaleY = s
                }
                OptionState.Wrong -> {
                    // 3πt gives one and a half sine periods, so the card swings back and forth
                    // three times. The offset shrinks toward zero at t = 1; at t = 1/6 it is about
                    // 9.2 dp of the 11 dp maximum.
                    val shake = sin(PI.toFloat() * t * 3f)
                    translationX = shake * (1f - t.clamp01()) * 11.dp.toPx()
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
                glowColor = edge,
                glowAlpha = 0.18f,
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
