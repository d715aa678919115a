/*
 * Draws a thin progress track whose accent bar grows from the left edge to an animated fraction,
 * restarting from zero whenever the slide index changes.
 */
package com.gardetia.munja.ui.slides.present

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

private val PresentRule = Color(0xFFE4DCCB) // thin structural hairline
private val PresentMark = Color(0xFFE07C00)
private val HairlineHeight = 4.dp

/**
 * Pace hairline: a thin line that fills [fill] (0..1) of its width.
 * When [currentIndex] changes it snaps to 0 first, then animates linearly to [fill] over 900ms.
 */
@Composable
private fun PaceHairline(fill: Float, currentIndex: Int, modifier: Modifier) {
    val progress = remember { Animatable(0f) }
    // Starts equal to the first index, so the first composition animates up from 0 without an
    // extra snap.
    var lastIndex by remember { mutableStateOf(currentIndex) }
    LaunchedEffect(currentIndex, fill) {
        // If only fill changes, the bar animates from its current width, e.g. 0.4 to 0.7; a new
        // index snaps to 0 first.
        if (currentIndex != lastIndex) {
            lastIndex = currentIndex
            progress.snapTo(0f)
        }
        // Clamped, so a fill of 1.3 animates to 1; restarting the effect cancels any animation
        // still running.
        progress.animateTo(fill.coerceIn(0f, 1f), tween(durationMillis = 900, easing = LinearEasing))
    }
    Box(modifier = modifier.fillMaxWidth().height(HairlineHeight).background(PresentRule)) {
        // Scaling around an origin of x = 0 keeps the bar anchored left; at progress 0 it is drawn
        // at 0.001 width instead of zero.
        Box(
            modifier = Modifier
                .matchParentSize()
                .graphicsLayer { scaleX = progress.value.coerceAtLeast(0.001f); transformOrigin = androidx.compose.ui.graphics.TransformOrigin(0f, 0.5f) }
                .background(PresentMark),
        )
    }
}
