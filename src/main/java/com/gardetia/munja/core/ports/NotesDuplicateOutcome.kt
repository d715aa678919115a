package com.gardetia.munja.core.ports

/** Result of asking the app to duplicate a set into a new copy. */
sealed interface NotesDuplicateOutcome {
    /** Duplicated; [noteId] is the new copy's id. */
    data class Ok(val noteId: String) : NotesDuplicateOutcome

    /** The duplication was refused; [message] says why. */
    data class Blocked(val message: String) : NotesDuplicateOutcome

    /** The account hit a limit. */
    data class Limited(val message: String) : NotesDuplicateOutcome

    /** The caller is not authorized. */
    data object Unauthorized : NotesDuplicateOutcome

    /** The request failed; [message] describes the failure. */
    data class Failure(val message: String) : NotesDuplicateOutcome
}
