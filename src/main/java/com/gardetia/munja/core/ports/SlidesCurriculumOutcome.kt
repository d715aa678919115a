package com.gardetia.munja.core.ports

import com.gardetia.munja.core.notes.CurriculumGrade

/** Outcome of loading the curriculum grades for the slides picker. */
sealed interface SlidesCurriculumOutcome {
    /**
     * Grades form the picker tree; an empty list is a valid load.
     */
    data class Ok(val grades: List<CurriculumGrade>) : SlidesCurriculumOutcome
    data object Unauthorized : SlidesCurriculumOutcome
    data class Failure(val message: String) : SlidesCurriculumOutcome
}
