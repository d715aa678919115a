/*
 * Models the three outcomes of fetching curriculum grades, so a caller's exhaustive when must
 * handle success, failure and an expired session.
 */
package com.gardetia.munja.core.slides

import com.gardetia.munja.core.notes.CurriculumGrade
import com.gardetia.munja.core.session.Session

/** Result of fetching the curriculum grades. */
sealed interface SlidesCurriculumResult {
    data class Ready(val grades: List<CurriculumGrade>, val session: Session) : SlidesCurriculumResult
    data class Error(val message: String) : SlidesCurriculumResult
    data object SessionExpired : SlidesCurriculumResult
}
