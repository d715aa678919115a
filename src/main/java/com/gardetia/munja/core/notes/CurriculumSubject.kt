/*
 * Pairs a subject name with its chapters, held as a list of strings.
 */
package com.gardetia.munja.core.notes

data class CurriculumSubject(
    val name: String,
    val chapters: List<String>,
)
