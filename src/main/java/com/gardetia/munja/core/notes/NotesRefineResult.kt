/*
 * Closed set of results from refining notes, so a `when` over it must cover every case. Only Ready
 * returns pages, a version and a session.
 */
package com.gardetia.munja.core.notes

import com.gardetia.munja.core.session.Session

sealed interface NotesRefineResult {
    data class Ready(
        val pages: List<NotePage>,
        val version: NoteVersion,
        val message: String,
        val session: Session,
    ) : NotesRefineResult

    data class Limited(val message: String) : NotesRefineResult

    data class Blocked(val message: String) : NotesRefineResult

    data class Error(val message: String) : NotesRefineResult

    /**
     * Carries no data, so it is a single shared object.
     */
    data object SessionExpired : NotesRefineResult
}
