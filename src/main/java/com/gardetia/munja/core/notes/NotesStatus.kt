package com.gardetia.munja.core.notes

/**
 * Where the Notes panel is. `Generating` carries the plan and how many pages have been
 * written so far. `Limited` carries the server's message and is kept apart from `Error`.
 */
sealed interface NotesStatus {
    data object Desk : NotesStatus
    data object Planning : NotesStatus
    /**
     * pagesDone counts pages finished so far, for progress against the plan.
     */
    data class Generating(val plan: NotePlan, val pagesDone: Int) : NotesStatus
    data class Preview(val set: NoteSet) : NotesStatus
    /**
     * Kept apart from Limited so the panel can tell a general failure from a usage limit and show
     * the server's limit message.
     */
    data class Error(val message: String) : NotesStatus
    /** A usage limit was reached. */
    data class Limited(val message: String) : NotesStatus
    /** Revising a page or the whole set. */
    data class Refining(val set: NoteSet, val scope: RefineScope) : NotesStatus
}
