/*
 * Pairs a grade number with the list of subjects that belong to it.
 */
package com.gardetia.munja.core.notes

data class CurriculumGrade(
    val grade: Int,
    val subjects: List<CurriculumSubject>,
)
