package com.gardetia.munja.ui.notes

/** Runs the action and shows its message as a notice; `null` means nothing to show. */
private suspend fun runShare(
    model: NotesViewModel,
    action: suspend () -> String?,
) {
    val error = action()
    // Only a non-null message replaces the current notice; success keeps it as is.
    if (error != null) model._notice.value = error
}
