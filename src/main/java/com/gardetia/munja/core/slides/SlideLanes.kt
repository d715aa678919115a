package com.gardetia.munja.core.slides

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Three lanes, round-robin: lane `k` handles entries `k, k+3, k+6, ...` of [indices] in sequence,
 * while the lanes run concurrently. Results fold into [outcomes] under [fold] and reach [onSlide]
 * or [onFailed] in completion order. A limit hit or an expired session raises [stop], after which
 * every lane skips its remaining indices.
 */
internal suspend fun SlidesController.generateSlideLanes(
    indices: List<Int>,
    stop: Ref.BooleanRef,
    lane: TokenLane,
    deckId: String,
    fold: Mutex,
    outcomes: LinkedHashMap<Int, SlideAttempt>,
    onSlide: (Slide) -> Unit,
    onFailed: (Int) -> Unit,
) = coroutineScope {
    (0 until 3).map { laneNo ->
        async {
            // Positions in the list, not index values, pick the lane: for indices [4, 7, 9, 12,
            // 15], lane 1 takes positions 1 and 4, so slides 7 and 15.
            for (index in indices.filterIndexed { i, _ -> i % 3 == laneNo }) {
                // The flag is checked before each slide, so a slide already in flight still
                // finishes and is folded after a stop.
                if (stop.element) continue
                val attempt = generateOneSlide(lane, deckId, index)
                // Holding the lock serialises map writes and callbacks across the three lanes.
                fold.withLock {
                    outcomes[index] = attempt
                    when (attempt) {
                        is SlideAttempt.Ok -> onSlide(attempt.slide)
                        // A failed slide does not stop the run; the lane moves on to its next
                        // index.
                        SlideAttempt.Failed -> onFailed(index)
                        is SlideAttempt.Limited, SlideAttempt.Expired -> stop.element = true
                    }
                }
            }
        }
    }.awaitAll()
}
