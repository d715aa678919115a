package com.gardetia.munja.core.notes

import com.gardetia.munja.core.session.Session

/**
 * Outcome of preparing a [NotePlan] for a note.
 */
sealed interface NotesPlanResult {
    /**
     * [session] is the session carried along with the prepared plan.
     */
    data class Ready(
        val noteId: String,
        val plan: NotePlan,
        val readBack: String?,
        val session: Session,
    ) : NotesPlanResult
    /**
     * Plan could not be prepared; message is the only detail carried, with no note id or session.
     */
    data class Blocked(val message: String) : NotesPlanResult
    data class Limited(val message: String) : NotesPlanResult
    data class Error(val message: String) : NotesPlanResult
    /**
     * Carries no message or session, unlike the other outcomes.
     */
    data object SessionExpired : NotesPlanResult
}
