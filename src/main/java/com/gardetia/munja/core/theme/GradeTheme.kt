/*
 * Picks a theme tier from a grade with one threshold check against JUNIOR_MAX_GRADE, so zero or
 * negative grades also fall into Junior.
 */
package com.gardetia.munja.core.theme

/** Junior ≤ grade 10, Senior ≥ grade 11. */
object GradeTheme {

    fun tierFor(grade: Int): ThemeTier =
        if (grade <= JUNIOR_MAX_GRADE) ThemeTier.Junior else ThemeTier.Senior

    const val JUNIOR_MAX_GRADE = 10
}
