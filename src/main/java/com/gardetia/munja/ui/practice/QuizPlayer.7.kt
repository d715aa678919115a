/*
 * Renders a matching exercise in which each left chip must be joined to its right-hand partner by
 * tapping. The left column keeps the pair order and the right column is shuffled, but both columns
 * identify chips by the pair's original index, so a match is simply equal indices. Per-question
 * state records matched indices, the current left selection, the mismatch count and the wrong-tap
 * cue. Because that state is keyed on questionIndex, a new question starts fresh. Once every pair
 * is locked, an effect reports the mismatch count exactly once.
 */
package com.gardetia.munja.ui.practice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gardetia.munja.core.practice.AnswerInput
import com.gardetia.munja.core.practice.PracticeQuestion
import kotlinx.coroutines.delay

// Matching board: two columns of chips whose pairs the player joins by tapping.
@Composable
private fun MatchBoard(
    q: PracticeQuestion.Match,
    questionIndex: Int,
    interactive: Boolean,
    onAnswer: (AnswerInput) -> Unit,
) {
    // The right-hand column is shown in a shuffled order.
    val rightOrder = remember(questionIndex, q) { q.pairs.indices.shuffled() }
    // Pair indices already matched; one entry marks both the left and the right chip of that pair.
    val locked = remember(questionIndex) { mutableStateOf<Set<Int>>(emptySet()) }
    val selectedLeft = remember(questionIndex) { mutableStateOf<Int?>(null) }
    // Counts every wrong right-hand tap; this count is the reported outcome.
    val mismatches = remember(questionIndex) { mutableStateOf(0) }
    // Incremented on each mismatch, so the chip gets a new nonzero value even when the same wrong
    // pair is tapped twice.
    val wrongCue = remember(questionIndex) { mutableStateOf(0) }
    // -1 means no chip is flagged wrong.
    val wrongLeft = remember(questionIndex) { mutableStateOf(-1) }
    val wrongRight = remember(questionIndex) { mutableStateOf(-1) }
    // Guards against reporting the outcome more than once.
    val submitted = remember(questionIndex) { mutableStateOf(false) }

    // Relaunches whenever the locked count grows, e.g. with four pairs it reports only after the
    // fourth match.
    LaunchedEffect(locked.value.size, questionIndex) {
        if (submitted.value) return@LaunchedEffect
        // With zero pairs, 0 >= 0 holds at once, so it reports immediately and skips the pause.
        if (locked.value.size < q.pairs.size) return@LaunchedEffect
        // Set before the pause so a relaunch cannot report a second time.
        submitted.value = true
        // Pause briefly, then report the mistake count.
        if (q.pairs.isNotEmpty()) delay(340)
        // Three wrong taps before all pairs are matched gives MatchOutcome(3).
        onAnswer(AnswerInput.MatchOutcome(mismatches.value))
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start) {
            q.pairs.forEachIndexed { i, p ->
                MatchChip(
                    text = p.left,
                    matched = i in locked.value,
                    selected = selectedLeft.value == i,
                    wrong = if (wrongLeft.value == i) wrongCue.value else 0,
                    enabled = interactive && i !in locked.value,
                    onClick = {
                        selectedLeft.value = i
                    },
                )
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start) {
            // rightIdx is the original pair index, so it compares directly with the left
            // selection.
            rightOrder.forEach { rightIdx ->
                MatchChip(
                    text = q.pairs[rightIdx].right,
                    matched = rightIdx in locked.value,
                    selected = false,
                    wrong = if (wrongRight.value == rightIdx) wrongCue.value else 0,
                    enabled = interactive && rightIdx !in locked.value,
                    onClick = {
                        val sel = selectedLeft.value ?: return@MatchChip
                        if (sel in locked.value || rightIdx in locked.value) return@MatchChip
                        if (sel == rightIdx) {
                            // Locking disables both chips of the pair.
                            locked.value = locked.value + sel
                            // Clearing the selection means the next right tap needs a fresh left
                            // pick.
                            selectedLeft.value = null
                            wrongRight.value = -1
                        } else {
                            // A wrong tap keeps the left selection, so the player can try another
                            // right chip.
                            mismatches.value += 1
                            wrongLeft.value = sel
                            wrongRight.value = rightIdx
                            wrongCue.value += 1
                        }
                    },
                )
            }
        }
    }
}
