/*
 * Press handler that jumps an animated clock to a fixed value with no animation.
 */
package com.gardetia.munja.ui.practice

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

/** Press handler: jumps the clock straight to 2.9. */
private suspend fun PressGestureScope.snapClockOnPress(offset: Offset, clock: Animatable<Float, AnimationVector1D>) {
	// snapTo stops any running animation first.
	clock.snapTo(2.9f)
}
