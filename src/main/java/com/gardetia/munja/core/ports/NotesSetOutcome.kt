/*
 * Sealed result of a note-set request; only Ok holds the NoteSet, the rest a message or nothing.
 */
package com.gardetia.munja.core.ports

import com.gardetia.munja.core.notes.NoteSet

sealed interface NotesSetOutcome {
    data class Ok(val set: NoteSet) : NotesSetOutcome

    data object Unauthorized : NotesSetOutcome

    data class Limited(val message: String) : NotesSetOutcome

    data class Failure(val message: String) : NotesSetOutcome
}
