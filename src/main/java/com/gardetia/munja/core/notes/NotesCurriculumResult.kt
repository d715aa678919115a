/*
 * Result of a curriculum request: grades plus the session to keep using, an error message, or an
 * expired session.
 */
package com.gardetia.munja.core.notes

import com.gardetia.munja.core.session.Session

sealed interface NotesCurriculumResult {
    data class Ready(val grades: List<CurriculumGrade>, val session: Session) : NotesCurriculumResult
    data class Error(val message: String) : NotesCurriculumResult

    /** The session is no longer valid. */
    data object SessionExpired : NotesCurriculumResult
}
