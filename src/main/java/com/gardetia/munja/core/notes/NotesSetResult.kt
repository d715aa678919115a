/*
 * Closed set of results for a NoteSet. Only Ready carries data, pairing the set with a session.
 */
package com.gardetia.munja.core.notes

import com.gardetia.munja.core.session.Session

sealed interface NotesSetResult {
    data class Ready(
        val set: NoteSet,
        val session: Session,
    ) : NotesSetResult

    data class Error(val message: String) : NotesSetResult

    data object SessionExpired : NotesSetResult
}
