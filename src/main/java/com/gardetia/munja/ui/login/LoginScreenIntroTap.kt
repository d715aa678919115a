package com.gardetia.munja.ui.login

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Each press on the login card snaps the intro animation to its end, IntroSeconds.
 */
internal suspend fun PointerInputScope.loginScreenIntroTap(intro: Animatable<Float, AnimationVector1D>) {
    // onPress fires on every press, not only on a completed tap, and snapTo jumps without
    // animating, cancelling any running intro animation.
    detectTapGestures(onPress = { intro.snapTo(IntroSeconds) })
}
