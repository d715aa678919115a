package com.gardetia.munja.core.notes

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Generates the pages in [indices] on two concurrent workers that share [lane]: worker 0 takes the even
 * list positions, worker 1 the odd ones. Each worker walks its share in order and publishes every result
 * under the one [fold] lock, so [outcomes] and the callbacks see a single writer at a time. A `Limited` or
 * `Expired` result raises the shared [stop] so both workers skip their remaining pages; a `Failed` page is
 * only reported through [onFailed] and the other worker carries on.
 */
internal suspend fun NotesController.fetchPagesInParallel(
    indices: List<Int>,
    stop: Ref.BooleanRef,
    lane: TokenLane,
    noteId: String,
    fold: Mutex,
    outcomes: MutableMap<Int, PageAttempt>,
    onPage: (NotePage) -> Unit,
    onFailed: (Int) -> Unit,
) = coroutineScope {
    (0 until 2).map { worker ->
        async {
            // Worker 0 takes even list positions, worker 1 odd — an interleaved stride across the fetch list.
            val myIndices = indices.filterIndexed { i, _ -> i % 2 == worker }
            // The stop flag is checked before each page, so a page already being generated still
            // finishes and is recorded after the other worker stops.
            for (index in myIndices) {
                if (stop.element) break
                // Generation runs outside the lock, so both workers can fetch at once; only
                // publishing is serialized.
                val attempt = generateOnePage(lane, noteId, index)
                fold.withLock {
                    // The outcome is stored before any callback runs, so each callback sees its
                    // own page's entry already in the map.
                    outcomes[index] = attempt
                    when (attempt) {
                        is PageAttempt.Ok -> onPage(attempt.page)
                        // A failed page leaves the stop flag untouched, so later pages on both
                        // workers are still attempted.
                        PageAttempt.Failed -> onFailed(index)
                        is PageAttempt.Limited, PageAttempt.Expired -> { stop.element = true }
                    }
                }
            }
        }
    }.awaitAll()
}
