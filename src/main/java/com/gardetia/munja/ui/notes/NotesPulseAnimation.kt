package com.gardetia.munja.ui.notes

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

import com.gardetia.munja.ui.common.mjEaseOutBack

// Pulse animation keyed by an int; a key of zero skips it.
internal suspend fun animateNotesPulse(key: Int, pulse: Animatable<Float, AnimationVector1D>) {
    if (key == 0) return
    // Snap to zero first so a new key restarts the pulse from rest, even if an earlier pulse was
    // mid-flight.
    pulse.snapTo(0f)
    // Rise over 420 ms, then fall over 220 ms, so one pulse lasts 640 ms.
    pulse.animateTo(1f, tween(420, easing = mjEaseOutBack))
    pulse.animateTo(0f, tween(220, easing = LinearEasing))
}
