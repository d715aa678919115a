package com.gardetia.munja.ui.slides

import com.gardetia.munja.ui.notes.PhotoShot
import kotlinx.coroutines.coroutineScope

/**
 * Hand the produced photos to the chooser and then call [onDone].
 * An empty result changes nothing and [onDone] is not called.
 */
internal suspend fun SlidesViewModel.intake(
    produce: suspend () -> List<PhotoShot>,
    onDone: () -> Unit,
) {
    // The empty check runs only after produce returns, so onDone waits for the photos.
    coroutineScope {
        val added = produce()
        if (added.isNotEmpty()) {
            addShots(added)
            onDone()
        }
    }
}
