/*
 * Shared Compose motion helpers: an overshooting ease-out-back curve, two press-feedback modifiers
 * that shrink content while it is held, and a modifier that bobs content up and down forever. The
 * press modifiers each keep their own interaction source, read its pressed state, animate a scale
 * toward a target, and attach a click handler with no ripple. The float modifier sweeps a phase
 * from -1 to 1 and back, and reads it only at placement time.
 */
package com.gardetia.munja.ui.common

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * At x = 0 this gives 1 − 2.70158 + 1.70158 = 0, and at x = 1 it gives 1. In between it rises
 * above 1 before it settles, which is the overshoot.
 */
val mjEaseOutBack: Easing = Easing { x ->
    val c = 1.70158f           // the "back" amount – higher = more overshoot
    1f + (c + 1f) * (x - 1f) * (x - 1f) * (x - 1f) + c * (x - 1f) * (x - 1f)
}
/**
 * Standard symmetric ease-in-out, used for the float bob.
 */
private val EaseInOut = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)


fun Modifier.mjTap(enabled: Boolean = true, onClick: () -> Unit): Modifier = composed {
  val source = remember { MutableInteractionSource() }
  val pressed by source.collectIsPressedAsState()
  // While held, the content shrinks to 96% using the default spring. It springs back to full size
  // on release or when disabled.
  val scale by animateFloatAsState(if (pressed && enabled) 0.96f else 1f, label = "mjTap")
  this
    .scale(scale)
    .clickable(
      interactionSource = source,
      indication = null, // Keep our custom squish only (no ripple ring)
      enabled = enabled,
      onClick = onClick,
    )
}

fun Modifier.mjSquish(enabled: Boolean = true, onClick: () -> Unit): Modifier = composed {
  val source = remember { MutableInteractionSource() }
  val pressed by source.collectIsPressedAsState()
  val active = pressed && enabled

  // The spec follows the direction: a very stiff spring with no bounce snaps down to 88% on press,
  // and a softer bouncy spring overshoots on the way back to 1.
  val scale by animateFloatAsState(
    targetValue = if (active) 0.88f else 1f,
    animationSpec =
      if (active) spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 10000f)
      else spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = 400f),
    label = "mjSquish"
  )

  this
    .scale(scale)
    .clickable(
      interactionSource = source,
      indication = null,
      enabled = enabled,
      onClick = onClick,
    )
}


fun Modifier.mjFloat(
  amplitude: Dp = 7.dp,
  periodMillis: Int = 2600,
): Modifier = composed {
  val inf = rememberInfiniteTransition(label = "mjFloat")
  // The phase runs from -1 to 1 over periodMillis and then reverses, so with the defaults one full
  // bob takes 5200 ms and spans 14 dp.
  val t = inf.animateFloat(
    initialValue = -1f,
    targetValue = 1f,
    animationSpec =
      infiniteRepeatable(animation = tween(periodMillis, easing = EaseInOut), repeatMode = RepeatMode.Reverse),
    label = "mjFloatPhase"
  )
  // The phase is read inside the offset lambda so only placement updates, not composition.
  val offsetProvider: Density.() -> IntOffset =
    remember(amplitude, t) {
      ({
        // At t = 1 with 7 dp, content moves 7 dp down. At -1 it moves 7 dp up, rounded to whole
        // pixels.
        IntOffset(0, (amplitude.toPx() * t.value).roundToInt())
      })
    }
  this.offset(offsetProvider)
}
