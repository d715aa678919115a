/*
 * Outcome of a page request: pages with a failed list, a limit message with pages, or an expired
 * session.
 */
package com.gardetia.munja.core.notes

import com.gardetia.munja.core.session.Session

sealed interface NotesPagesResult {
    data class Done(val pages: List<NotePage>, val failed: List<Int>, val session: Session) : NotesPagesResult
    data class Limited(val message: String, val pages: List<NotePage>, val session: Session) : NotesPagesResult
    data object SessionExpired : NotesPagesResult
}
