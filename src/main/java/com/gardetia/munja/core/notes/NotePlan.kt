package com.gardetia.munja.core.notes

/**
 * Plan for how to split a request into pages: the set's metadata, the
 * requested [pageCount] and one [NotePlanPage] per planned page.
 */
data class NotePlan(
    val title: String,
    val subtitle: String? = null,
    val grade: Int,
    val subject: String? = null,
    val chapter: String? = null,
    val topic: String? = null,
    val language: NoteLanguage,
    val style: NoteStyle,
    val pageCount: Int,
    val pages: List<NotePlanPage>,
    val readBack: String? = null,
) {
    /** The larger of the requested page count and the number of planned pages. */
    val plannedPages: Int get() = maxOf(pageCount, pages.size)
}
