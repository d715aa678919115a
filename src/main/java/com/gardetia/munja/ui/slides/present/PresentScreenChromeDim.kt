package com.gardetia.munja.ui.slides.present

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

/** Show the chrome fully for a couple of seconds, then dim it. */
internal suspend fun dimChrome(chrome: Animatable<Float, AnimationVector1D>) {
  // Snapping first restarts the full-brightness period even if a fade was mid-way.
  chrome.snapTo(1f)
  delay(CHROME_AWAKE_MS)
  // Fades to 0.16, not zero, so the chrome stays faintly visible.
  chrome.animateTo(CHROME_RESTING, tween(500, easing = LinearEasing))
}
