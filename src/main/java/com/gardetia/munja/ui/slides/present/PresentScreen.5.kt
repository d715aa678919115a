/*
 * Draws a slide's cue as a brief flash plate at the bottom of a presenting Box, raised above the
 * bottom band. Its animation state is keyed to the slide index, so every new index replays the
 * rise, hold and fall. The slide's act selects the plate and bar colours through SlidePalette. One
 * Animatable drives both fade and slide-up, and a flag removes the plate after the fall ends.
 */
package com.gardetia.munja.ui.slides.present

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.slides.Slide
import com.gardetia.munja.ui.slides.render.SlidePalette
import com.gardetia.munja.ui.theme.inter
import kotlinx.coroutines.delay

// Present-mode ink + slide-accent tints, kept literal (independent of the app theme).
private val PresentInk = Color(0xFF241F1A)
private val SlidesAmberTint = Color(0xFFFFF0DC)     // peek-plate fallback tint
private val SlidesAmberInk = Color(0xFFB36200)      // peek-plate fallback ink
internal val BandHeight = 40.dp               // height of the bottom band the plate sits above

/**
 * Peek plate — shows the slide's cue in a tinted plate above the bottom band.
 * Invisible when the cue is null or blank. Tint and accent bar follow the
 * slide's act, falling back to amber.
 */
@Composable
private fun BoxScope.PeekPlate(index: Int, slide: Slide?) {
    // A null slide, a null cue and a whitespace-only cue all become empty here. The function then
    // returns before creating any animation state.
    val cue = slide?.cue?.trim().orEmpty()
    if (cue.isEmpty()) return
    // Per-slide flash: rises in, holds 6s, falls out, then the plate is gone
    // until the index changes.
    val rise = remember(index) { Animatable(0f) }
    // Because this is keyed to index, it resets to false on a new slide. That lets a fresh flash
    // appear even after the previous one has finished.
    val gone = remember(index) { mutableStateOf(false) }
    // A change of index cancels this coroutine mid-sequence and starts a new one against the newly
    // remembered Animatable.
    LaunchedEffect(index) {
        rise.animateTo(1f, tween(220, easing = LinearEasing))
        delay(6000)
        rise.animateTo(0f, tween(220, easing = LinearEasing))
        gone.value = true
    }
    if (gone.value) return

    val act = slide?.act
    // Tint and ink are chosen together from the same act, so the plate and its accent bar always
    // come from one palette entry.
    val tint = if (act != null) Color(SlidePalette.actTint(act)) else SlidesAmberTint
    val ink = if (act != null) Color(SlidePalette.actInk(act)) else SlidesAmberInk
    Row(
        Modifier
            .align(Alignment.BottomStart)
            .padding(start = 18.dp, end = 18.dp, bottom = BandHeight + 12.dp)
            .graphicsLayer {
                alpha = rise.value.coerceIn(0f, 1f)
                // The plate rises into place as the animation runs. At rise 0.5 it is half
                // transparent and 10dp below its final spot; at 1 it is opaque with no offset.
                translationY = (20.dp.toPx()) * (1f - rise.value.coerceIn(0f, 1f))
            }
            .clip(RoundedCornerShape(18.dp))
            .background(tint)
            .padding(horizontal = 22.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This is the accent bar, drawn 4dp wide in the act's ink colour.
        Box(
            Modifier
                .size(width = 4.dp, height = 26.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(ink),
        )
        Spacer(Modifier.width(14.dp))
        Text(
            text = cue,
            color = PresentInk,
            fontSize = 20.sp,
            fontFamily = inter,
            lineHeight = 27.sp,
        )
    }
}
