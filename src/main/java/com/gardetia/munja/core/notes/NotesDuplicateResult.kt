package com.gardetia.munja.core.notes

import com.gardetia.munja.core.session.Session

/**
 * Outcome of duplicating a note. [Ready] carries the new note's id together with the session to keep using.
 */
sealed interface NotesDuplicateResult {
    /**
     * The session may differ from the one passed in, so callers should continue with this one.
     */
    data class Ready(val noteId: String, val session: Session) : NotesDuplicateResult

    data class Error(val message: String) : NotesDuplicateResult

    /** The session is no longer valid. */
    data object SessionExpired : NotesDuplicateResult
}
