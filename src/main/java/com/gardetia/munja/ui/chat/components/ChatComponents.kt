package com.gardetia.munja.ui.chat.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/**
 * Animates to a scale of 1 with EaseOutBack, so the value overshoots past 1 before settling.
 */
private suspend fun Animatable<Float, AnimationVector1D>.animateEnterPop(durationMs: Int) {
  animateTo(
    1f,
    animationSpec =
      tween(durationMillis = durationMs, delayMillis = 0, easing = EaseOutBack),
  )
}
