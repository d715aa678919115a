package com.gardetia.munja.core.ports

/**
 * Outcome of a call the gateway only acknowledges (rename, deleteNotes).
 */
sealed interface NotesAckOutcome {
    data object Ok : NotesAckOutcome

    data object Unauthorized : NotesAckOutcome

    data class Limited(val message: String) : NotesAckOutcome

    data class Blocked(val message: String) : NotesAckOutcome

    data class Failure(val message: String) : NotesAckOutcome
}
