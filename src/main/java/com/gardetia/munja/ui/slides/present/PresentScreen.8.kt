/*
 * Draws the pause sheet shown over a presentation: a dimmed scrim fills the parent Box and a
 * centred card asks whether to pause. The sheet holds no state. It only reports the user's choice
 * through two callbacks, so the caller decides what keeping the clock running or stopping and
 * saving actually does. Because PauseSheet is a BoxScope extension, it must be called inside a
 * Box, whose size the scrim matches.
 */
package com.gardetia.munja.ui.slides.present

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.ui.common.mjSquish
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.inter

/**
 * Warm off-white used both as the card background and as the text colour on the amber button, so
 * the two read as one palette.
 */
private val PresentPaper = Color(0xFFFFFDF7)
private val PresentInk = Color(0xFF241F1A)

/** Scrim behind the pause sheet — translucent ink, so the presentation shows through dimmed. */
private val PresentScrim = Color(0xFF241F1A).copy(alpha = 0.45f)

/** Amber accent used for the sheet's actions. */
private val SlidesAmberInk = Color(0xFFB36200)

/**
 * The pause sheet: a centred card over a scrim. Tapping the scrim keeps the clock running;
 * taps on the card itself are swallowed.
 */
@Composable
private fun BoxScope.PauseSheet(
  onKeepRunning: () -> Unit,
  onStopAndSave: () -> Unit,
) {
  Box(
    modifier = Modifier
      .matchParentSize()
      .background(PresentScrim)
      .swallowTaps(onKeepRunning),
    contentAlignment = Alignment.Center,
  ) {
    // Modifier order matters here: the outer 24 dp padding is a margin outside the rounded clip,
    // and the 460 dp cap keeps the card narrow on wide screens. The clip comes before the
    // background so the corners are rounded, and the 28 dp padding after the background sits
    // inside the card.
    Column(
      modifier = Modifier
        .padding(24.dp)
        .widthIn(max = 460.dp)
        .clip(RoundedCornerShape(26.dp))
        .background(PresentPaper)
        .swallowTaps()
        .padding(28.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Text(
        "Pause the period?",
        color = PresentInk, fontSize = 23.sp,
        fontFamily = baloo, fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
      )
      Spacer(Modifier.height(20.dp))
      // Primary action: keep the clock running.
      Row(
        modifier = Modifier
          .mjSquish(onClick = onKeepRunning)
          .clip(CircleShape)
          .background(SlidesAmberInk)
          .padding(horizontal = 30.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(
          "Keep the clock running",
          color = PresentPaper, fontSize = 17.sp,
          fontFamily = baloo, fontWeight = FontWeight.Bold,
        )
      }
      Spacer(Modifier.height(12.dp))
      // Secondary action styled as a text link; since mjTap comes before padding, the 16 by 8 dp
      // padding lies inside the region it wraps.
      Text(
        "Stop and save where I am",
        modifier = Modifier
          .mjTap(onTap = onStopAndSave)
          .padding(horizontal = 16.dp, vertical = 8.dp),
        color = SlidesAmberInk, fontSize = 14.sp,
        fontFamily = inter, fontWeight = FontWeight.SemiBold,
      )
    }
  }
}
