/*
 * Outcome of loading saved note sets: the sets with a session, an expired session, or an error
 * message.
 */
package com.gardetia.munja.core.notes

import com.gardetia.munja.core.session.Session

sealed interface NotesLibraryResult {
    data class Ready(val sets: List<SavedNoteSet>, val session: Session) : NotesLibraryResult
    data object SessionExpired : NotesLibraryResult
    data class Error(val message: String) : NotesLibraryResult
}
