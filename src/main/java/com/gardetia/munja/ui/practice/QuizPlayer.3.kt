/*
 * Renders pieces of the practice quiz screen: a header label for each question type, a mascot disc
 * that animates when an answer is judged, and a card that shows the question prompt. In the
 * mascot, one Animatable moves from 0 to 1 and is read inside graphicsLayer, and the judgement
 * decides whether that value becomes a pulse or a tilt.
 */
package com.gardetia.munja.ui.practice

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.practice.Judgement
import com.gardetia.munja.core.practice.PracticeQuestion
import com.gardetia.munja.ui.branding.MunjaMascotDisc
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.practiceInk
import com.gardetia.munja.ui.theme.practiceTint
import com.gardetia.munja.ui.theme.textInk
import kotlin.math.PI
import kotlin.math.sin

/**
 * The when must cover every PracticeQuestion subtype, so adding a subtype requires a label here.
 */
private fun typeLabel(q: PracticeQuestion): String = when (q) {
    is PracticeQuestion.Mcq -> "CHOOSE ONE"
    is PracticeQuestion.TrueFalse -> "TRUE OR FALSE"
    is PracticeQuestion.FillBlank -> "FILL THE BLANK"
    is PracticeQuestion.Match -> "MATCH THE PAIRS"
}

@Composable
private fun ReactingMascot(judgement: Judgement?, key: Int, large: Boolean) {
    val react = remember { Animatable(0f) }
    // False both when there is no judgement and when the answer is wrong, so only a correct
    // judgement gives the pulse.
    val correct = judgement?.correct == true
    // Restarts on a new key as well as a new judgement, so a new question can replay the reaction
    // even when the judgement looks the same.
    LaunchedEffect(key, judgement) {
        if (judgement == null) {
            react.animateTo(0f, tween(240, easing = EaseInOutCubic))
        } else {
            // Resets to 0 first, so every reaction plays from rest even if the last one stopped at
            // 1.
            react.snapTo(0f)
            react.animateTo(1f, tween(760, easing = EaseOutBack))
        }
    }
    MunjaMascotDisc(
        modifier = Modifier.graphicsLayer {
            val v = react.value
            // At rest the layer keeps its default scale and rotation.
            if (v <= 0f) return@graphicsLayer
            val t = clamp01(v)
            if (correct) {
                // Scale peaks mid-animation, for example 1 + sin(π·0.5)·0.2 = 1.2 at t = 0.5, and
                // returns to 1 at t = 1.
                val s = 1f + sin(PI.toFloat() * t) * 0.20f
                scaleX = s.popScale(); scaleY = scaleX
                rotationZ = sin(v * 9f) * 11f * (1f - t)
            } else {
                // Tilts to −13° at t = 0.5 and swings back to 0° at t = 1.
                rotationZ = sin(t * PI.toFloat()) * -13f
            }
        },
        size = if (large) 62.dp else 52.dp,
        backdrop = practiceTint,
        rim = practiceInk,
        innerPad = 10.dp,
    )
}

@Composable
private fun QuestionCard(question: PracticeQuestion) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clayCard(RoundedCornerShape(30.dp), depth = 18.dp)
            .padding(horizontal = 34.dp, vertical = 26.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        EyebrowPill(label = typeLabel(question), background = practiceTint, ink = practiceInk)
        Spacer(Modifier.height(14.dp))
        Text(
            text = question.prompt,
            color = textInk,
            fontFamily = baloo,
            fontWeight = FontWeight.Bold,
            fontSize = 26.sp,
            lineHeight = 34.sp,
            textAlign = TextAlign.Center,
        )
    }
}
