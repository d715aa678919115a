package com.gardetia.munja.ui.notes

/**
 * Adds the produced shots to the model; [onDone] runs only when there were any.
 */
private suspend fun intakeShots(
    model: NotesViewModel,
    produce: suspend () -> List<PhotoShot>,
    onDone: () -> Unit,
) {
    // An empty list leaves the model untouched and skips onDone.
    val shots = produce()
    if (shots.isNotEmpty()) {
        model.addShots(shots)
        onDone()
    }
}
