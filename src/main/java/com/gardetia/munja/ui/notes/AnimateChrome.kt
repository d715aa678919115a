/*
 * Snaps the chrome value to 1, cancelling any fade in progress, holds it 2.6 seconds, then fades
 * it linearly to 0.16 over 500 ms.
 */
package com.gardetia.munja.ui.notes

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

private suspend fun animateChrome(chrome: Animatable<Float, AnimationVector1D>) {
    chrome.snapTo(1f)
    delay(2600)
    chrome.animateTo(0.16f, tween(500, easing = LinearEasing))
}
