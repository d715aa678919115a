package com.gardetia.munja.core.notes

import com.gardetia.munja.core.session.Session

/**
 * Outcome of acknowledging the notes. [Ok.session] is the session returned
 * after the acknowledgement.
 */
sealed interface NotesAckResult {
    data class Ok(val session: Session) : NotesAckResult
    /**
     * Carries no session, unlike Ok.
     */
    data object SessionExpired : NotesAckResult
    /**
     * message is free text with no error code to branch on.
     */
    data class Error(val message: String) : NotesAckResult
}
