package com.gardetia.munja.core.ports

import com.gardetia.munja.core.notes.SavedNoteSet

/** Result of asking the app to list the caller's saved notes. */
sealed interface NotesListOutcome {
    /** The caller's saved sets. */
    data class Ok(val sets: List<SavedNoteSet>) : NotesListOutcome

    /** The caller is not authorized. */
    data object Unauthorized : NotesListOutcome

    /** The request failed; [message] describes the failure. */
    data class Failure(val message: String) : NotesListOutcome
}
