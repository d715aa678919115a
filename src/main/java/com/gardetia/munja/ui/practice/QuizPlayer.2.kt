/*
 * Lays out one row for a quiz in progress: a tappable box that calls the caller's callback, a
 * progress track, a question counter and a mascot. The session's progress drives a remembered
 * Animatable, which is relaunched whenever that value changes, so the fill springs to the new
 * value instead of jumping. The fill is drawn at full track size and then scaled horizontally, so
 * the row's layout never changes while the bar grows.
 */
package com.gardetia.munja.ui.practice

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.practice.Judgement
import com.gardetia.munja.core.practice.QuizSession
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.theme.chipLavender
import com.gardetia.munja.ui.theme.clayShade
import com.gardetia.munja.ui.theme.clayTeal
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.clayPressed
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.labelMuted
import com.gardetia.munja.ui.theme.practiceInk

// Top bar of the practice screen: close button, progress bar, question counter and mascot.
@Composable
private fun PlayerTopBar(
    session: QuizSession,
    judgement: Judgement,
    i: Int,
    z: Boolean,
    function: () -> Unit,
) {
    // Remembered so the value survives recomposition. It starts at 0f, so on first display the bar
    // springs up from empty to the current progress.
    val fill = remember { Animatable(0f) }
    // Springs the progress fill towards the session's current progress.
    LaunchedEffect(session.progress) {
        // A damping ratio of 0.55 is below 1, so the fill overshoots slightly before settling. A
        // new progress value cancels this coroutine, and the next animateTo starts from wherever
        // the fill currently is.
        fill.animateTo(session.progress, spring(0.55f, 200f))
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .mjTap(onClick = function)
                .clayCard(shape = RoundedCornerShape(16.dp), elevation = 10.dp)
                .size(46.dp),
            contentAlignment = Alignment.Center,
        ) {
            // A "plus" rotated by 45 degrees reads as a close cross.
            Box(modifier = Modifier.rotate(45f)) {
                MIcon("plus", 18.dp, labelMuted)
            }
        }
        Spacer(Modifier.width(16.dp))
        // weight(1f) gives the track all the width left over after the fixed 46dp box, the three
        // spacers, the counter and the mascot.
        Box(
            modifier = Modifier
                .weight(1f)
                .clayPressed(chipLavender, CircleShape)
                .height(14.dp),
        ) {
            // The origin (0, 0.5) pins the left edge, so a scale of 0.5 covers the left half of
            // the track. Because fill.value is read inside the graphicsLayer block, each animation
            // frame updates only the layer, not the composition.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        scaleX = popScale(fill.value)
                        transformOrigin = TransformOrigin(0f, 0.5f)
                    }
                    .background(Brush.horizontalGradient(listOf(clayTeal, practiceInk))),
            )
        }
        Spacer(Modifier.width(16.dp))
        // Renders as, for example, "3 / 10" from questionNumber and total.
        Text(
            text = "${session.questionNumber} / ${session.total}",
            modifier = Modifier
                .clayChip(chipLavender, clayShade, CircleShape)
                .padding(horizontal = 15.dp, vertical = 8.dp),
            color = labelMuted,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = inter,
        )
        Spacer(Modifier.width(14.dp))
        // Passes judgement, i and z through unchanged.
        ReactingMascot(judgement, i, z)
    }
}
