package com.gardetia.munja.core.ports

import com.gardetia.munja.core.notes.NotePlan

/** Result of asking the app to start a new saved note. */
sealed interface NotesPlanOutcome {
    /** A note is ready; its id and plan are present, the read-back text may be absent. */
    data class Ok(
        val noteId: String,
        val plan: NotePlan,
        val readBack: String?,
    ) : NotesPlanOutcome

    /** The account hit a limit. */
    data class Limited(val message: String) : NotesPlanOutcome

    /** Starting the note was refused; [message] says why. */
    data class Blocked(val message: String) : NotesPlanOutcome

    /** The caller is not authorized. */
    data object Unauthorized : NotesPlanOutcome

    /** The request failed; [message] describes the failure. */
    data class Failure(val message: String) : NotesPlanOutcome
}
