/*
 * Renders the quiz's answer-feedback banner as a Compose panel that slides up from below when a
 * Judgement arrives and slides back down when it is cleared. A LaunchedEffect keyed on the
 * incoming judgement animates an Animatable between 0 and 1. A remembered copy of the judgement
 * keeps the content drawn until the exit animation ends. The headline, colours and icon follow the
 * judgement's correct and revealed flags, and the Continue button hands control back through
 * onContinue.
 */
package com.gardetia.munja.ui.practice

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.practice.Judgement
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjSquish
import com.gardetia.munja.ui.theme.alert
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.clayBar
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.clayCoral
import com.gardetia.munja.ui.theme.clayCoralDeep
import com.gardetia.munja.ui.theme.clayCoralShade
import com.gardetia.munja.ui.theme.clayGradient
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.mindTint
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.reelsTint
import com.gardetia.munja.ui.theme.success
import com.gardetia.munja.ui.theme.successInk
import com.gardetia.munja.ui.theme.surfaceWhite
import com.gardetia.munja.ui.theme.textInk

/**
 * Offset below the resting spot when rise is 0. At rise 0.5 the banner sits 150 dp lower than its
 * final position.
 */
private val BannerDrop = 300.dp

/** Answer feedback banner with rounded top corners that rises into view. Shows the
 *  correct/miss/reveal line, the correct answer on a miss, and the explanation if any;
 *  [onContinue] is called by the Continue button. */
@Composable
private fun FeedbackBanner(
  judgement: Judgement?,
  compact: Boolean,
  modifier: Modifier,
  onContinue: () -> Unit,
) {
  // This is cleared only after the downward animation reaches 0, so the old content stays visible
  // while the banner slides away.
  var shown by remember { mutableStateOf<Judgement?>(null) }
  val rise = remember { Animatable(0f) }
  // Latch the judgement so the exit animation still has content to slide down with.
  LaunchedEffect(judgement) {
    if (judgement != null) {
      shown = judgement
      rise.animateTo(1f, tween(420, easing = easeOutBack))
    } else {
      rise.animateTo(0f, tween(200, easing = easeInOutCubic))
      shown = null
    }
  }
  // With nothing latched, the composable returns before emitting any layout, so a hidden banner
  // draws nothing at all.
  val j = shown ?: return

  // Keying on compact and the judgement picks one random line per judgement. The headline then
  // stays stable across recompositions instead of changing whenever the banner recomposes.
  val line = remember(compact, j) {
    when {
      // Correct is tested first, so a judgement that is both correct and revealed still gets a
      // correct line. Reveal lines apply only when the answer was not correct.
      j.correct -> correctLines(compact).random()
      j.revealed -> revealLines(compact).random()
      else -> missLines(compact).random()
    }
  }
  // Only correct is tested here, so reveals share the miss tint and ink.
  val tint = if (j.correct) mindTint else reelsTint
  val ink = if (j.correct) successInk else alert

  Column(
    modifier = modifier
      .graphicsLayer {
        // Rise is read inside the graphicsLayer block, so the offset and alpha update at draw
        // time. For example, rise 0 gives 300 dp down and rise 1 gives no offset.
        translationY = (1f - rise.value) * BannerDrop.toPx()
        alpha = rise.value.vis()
      }
      .clayBar(
        RoundedCornerShape(topStart = 34.dp, topEnd = 34.dp),
        tint = tint,
        depth = 22.dp,
        darkInk = ink,
        rim = 0.35f,
        topBorderColor = ink,
        topBorderAlpha = 0.06f,
      )
      .padding(start = 34.dp, top = 20.dp, end = 34.dp, bottom = 22.dp),
  ) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      Box(
        modifier = Modifier.clayChip(surfaceWhite, ink, CircleShape).size(48.dp),
        contentAlignment = Alignment.Center,
      ) { MIcon(if (j.correct) "check" else "cross", 24.dp, ink, strokeWidth = 2.6f) }
      Spacer(Modifier.width(16.dp))
      Column(modifier = Modifier.weight(1f)) {
        Text(line, color = ink, fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = baloo)
        // The answer row appears only when the answer was not correct and there is visible answer
        // text. Long answers are capped at two lines.
        if (!j.correct && j.correctAnswerText.isNotBlank()) {
          Spacer(Modifier.height(2.dp))
          Row(verticalAlignment = Alignment.Top) {
            Text(
              "Answer: ",
              color = muted,
              fontSize = 15.sp,
              fontWeight = FontWeight.Medium,
              fontFamily = inter,
            )
            Text(
              j.correctAnswerText,
              color = textInk,
              fontSize = 15.sp,
              fontWeight = FontWeight.SemiBold,
              fontFamily = inter,
              maxLines = 2,
            )
          }
        }
      }
      Spacer(Modifier.width(20.dp))
      Text(
        "Continue",
        color = Color.White,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = baloo,
        modifier = Modifier
          .mjSquish(onClick = onContinue)
          .clayGradient(
            if (j.correct) success else clayCoral,
            if (j.correct) successInk else clayCoralDeep,
            if (j.correct) success else clayCoral,
            if (j.correct) successInk else clayCoralShade,
            CircleShape,
            depth = 12.dp,
          )
          .padding(horizontal = 34.dp, vertical = 15.dp),
      )
    }
    // The explanation shows for every outcome when non-blank and is limited to three lines.
    if (j.explanation.isNotBlank()) {
      Spacer(Modifier.height(10.dp))
      Text(j.explanation, color = textInk, fontSize = 14.5.sp, fontFamily = inter, lineHeight = 21.sp, maxLines = 3)
    }
  }
}
