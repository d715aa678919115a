/*
 * Renders one answer chip for a matching exercise and resolves a tap against the current
 * selection. onTileTapped reads the selected index from shared MutableState, then either adds the
 * tapped index to the matched set or counts a miss and a turn and stores both picks, and clears
 * the selection in both cases. MatchChip takes matched, selected and shakeKey as plain values,
 * picks its colours from them, and runs a decaying sideways shake whenever shakeKey changes to a
 * nonzero value. It also runs a scale pop when matched turns true.
 */
package com.gardetia.munja.ui.practice

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.shape.RoundedCornerShape
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.theme.Brand
import com.gardetia.munja.ui.theme.ChipLavender
import com.gardetia.munja.ui.theme.ClayShade
import com.gardetia.munja.ui.theme.Inter
import com.gardetia.munja.ui.theme.PracticeAccent
import com.gardetia.munja.ui.theme.PracticeInk
import com.gardetia.munja.ui.theme.PracticeTint
import com.gardetia.munja.ui.theme.SurfaceWhite
import com.gardetia.munja.ui.theme.TextInk
import com.gardetia.munja.ui.theme.clayCard
import kotlin.math.PI
import kotlin.math.sin

/**
 * Each helper only gets or sets the wrapped value with no checks, so callers do the arithmetic
 * themselves, as onTileTapped does for misses and turns.
 */
private fun readMatched(state: MutableState<Set<Int>>): Set<Int> = state.value

private fun readSelected(state: MutableState<Int?>): Int? = state.value

private fun readMisses(state: MutableState<Int>): Int = state.value

private fun writeMisses(state: MutableState<Int>, v: Int) { state.value = v }

private fun readTurns(state: MutableState<Int>): Int = state.value

private fun writeTurns(state: MutableState<Int>, v: Int) { state.value = v }

private fun readFirstPick(state: MutableState<Int>): Int = state.value

private fun writeFirstPick(state: MutableState<Int>, v: Int) { state.value = v }

private fun readSecondPick(state: MutableState<Int>): Int = state.value

private fun writeSecondPick(state: MutableState<Int>, v: Int) { state.value = v }

private fun readLocked(state: MutableState<Boolean>): Boolean = state.value

private fun writeLocked(state: MutableState<Boolean>, v: Boolean) { state.value = v }

// Resolves a pick against the current selection: a match is recorded, a mismatch
// counts a miss and remembers both picks; the selection is cleared either way.
private fun onTileTapped(
    idx: Int,
    selected: MutableState<Int?>,
    matched: MutableState<Set<Int>>,
    misses: MutableState<Int>,
    firstPick: MutableState<Int>,
    secondPick: MutableState<Int>,
    turns: MutableState<Int>,
) {
    // With no current selection the tap changes nothing: counters, picks and matches stay as they
    // were.
    val sel = readSelected(selected) ?: return
    // A match is decided by index equality alone, and because the matched value is a set, matching
    // an index that is already there leaves it unchanged.
    if (sel == idx) {
        setMatched(matched, readMatched(matched) + idx)
    } else {
        // Misses and turns rise together only on a mismatch, so after two wrong pairs both read 2.
        writeMisses(misses, readMisses(misses) + 1)
        // Both picks are overwritten on every mismatch, so they hold only the latest wrong pair;
        // selected 2 then tapped 5 stores 2 and 5.
        writeFirstPick(firstPick, sel)
        writeSecondPick(secondPick, idx)
        writeTurns(turns, readTurns(turns) + 1)
    }
    // Clearing after either branch means each resolved tap needs a fresh selection before the next
    // one counts.
    setSelected(selected, null)
}

@Composable
private fun MatchChip(
    text: String,
    matched: Boolean,
    selected: Boolean,
    shakeKey: Int,
    enabled: Boolean,
    onTap: () -> Unit,
) {
    // remember keeps the animation value across recompositions, and the effect below restarts on
    // every new shakeKey, so the caller triggers a shake by changing the key.
    val shake = remember { Animatable(0f) }
    LaunchedEffect(shakeKey) {
        // Key 0 is skipped so the chip does not shake when first shown.
        if (shakeKey == 0) return@LaunchedEffect
        // Snapping to 0 restarts a shake that is already running instead of resuming from its
        // current value.
        shake.snapTo(0f)
        shake.animateTo(1f, animationSpec = tween(430, easing = easeOutQuad))
    }
    val pop = remember { Animatable(0f) }
    // Any change of matched resets pop to 0, but it animates to 1 over 480 ms only when matched
    // becomes true.
    LaunchedEffect(matched) {
        pop.snapTo(0f)
        if (matched) pop.animateTo(1f, animationSpec = tween(480, easing = easeOutBack))
    }
    val bg = when {
        matched -> PracticeTint
        selected -> ChipLavender
        else -> SurfaceWhite
    }
    val fg = if (matched) PracticeInk else ClayShade
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .mjTap(enabled, onTap)
            .graphicsLayer {
                // Damped sideways shake while the shake animation runs
                val s = shake.value
                // The bounds keep the chip still at rest; s·3π spans three half waves, so at s =
                // 0.5 the offset is sin(1.5π)·0.5·10dp = −5dp, shrinking to 0 as s reaches 1.
                if (s > 0f && s < 1f) {
                    translationX = sin(s * PI.toFloat() * 3f) * (1f - s) * 10.dp.toPx()
                }
                if (matched) {
                    // The sine term peaks at 1 when its argument is π/2, giving sc = 1.07, and
                    // falls back to 1 at 0 and π.
                    val sc = 1f + sin(clamp01(pop.value) * PI.toFloat()) * 0.07f
                    scaleX = popScale(sc)
                    // Copying scaleX keeps the pop uniform in both directions.
                    scaleY = scaleX
                }
            }
            .clayCard(
                RoundedCornerShape(18.dp),
                bg,
                elev = if (selected) 14.dp else 10.dp,
                ring = if (matched) PracticeAccent else Brand,
                ringAlpha = 0.4f,
                shadowTint = fg,
                shadowTintStrength = 0.16f,
            )
            .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 lets the text take the free width, which pushes the check icon to the right
        // edge.
        Text(
            text,
            modifier = Modifier.weight(1f),
            color = if (matched) PracticeInk else TextInk,
            fontSize = 14.5.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = Inter,
            lineHeight = 20.sp,
        )
        if (matched) {
            Spacer(Modifier.width(8.dp))
            MIcon("check", 17.dp, PracticeAccent)
        }
    }
}
