/*
 * A sealed result type, so callers branch exhaustively over success, rejected sign-in, limits,
 * blocking and failure.
 */
package com.gardetia.munja.core.ports

import com.gardetia.munja.core.notes.NotePage
import com.gardetia.munja.core.notes.NoteVersion

/** Outcome of a refine (chat) call. */
sealed interface NotesRefineOutcome {
    /**
     * Only success carries the refined pages with their version, alongside the message.
     */
    data class Ok(
        val pages: List<NotePage>,
        val version: NoteVersion,
        val message: String,
    ) : NotesRefineOutcome

    data object Unauthorized : NotesRefineOutcome

    data class Limited(val message: String) : NotesRefineOutcome

    data class Blocked(val message: String) : NotesRefineOutcome

    data class Failure(val message: String) : NotesRefineOutcome
}
