/*
 * Three-way result of the curriculum drill-down: a grade list, an unauthorized signal, or a
 * failure carrying a message.
 */
package com.gardetia.munja.core.ports

import com.gardetia.munja.core.notes.CurriculumGrade

/** Outcome of the curriculum drill-down. */
sealed interface NotesCurriculumOutcome {
    data class Ok(val grades: List<CurriculumGrade>) : NotesCurriculumOutcome
    data object Unauthorized : NotesCurriculumOutcome
    data class Failure(val message: String) : NotesCurriculumOutcome
}
