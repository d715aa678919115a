package com.gardetia.munja.core.notes

/**
 * A full note set: metadata plus the ordered [pages].
 */
data class NoteSet(
    val id: String,
    val title: String,
    val grade: Int,
    val subject: String? = null,
    val chapter: String? = null,
    val topic: String? = null,
    val language: NoteLanguage,
    /** Teaching style for this set. */
    val style: NoteStyle,
    val pageCount: Int,
    /** Where this set's content came from. */
    val source: NoteSource,
    val pages: List<NotePage>,
    val versions: List<NoteVersion> = emptyList(),
    val sharedTo: List<Int> = emptyList(),
    val updatedAtMillis: Long = 0L,
    /** The plan this set was built from; used to find missing pages. */
    val plan: NotePlan? = null,
) {
    /** A [SavedNoteSet] summary of this set. */
    fun summary(): SavedNoteSet = SavedNoteSet(
        id = id,
        title = title,
        grade = grade,
        language = language,
        pageCount = pageCount,
        updatedAtMillis = updatedAtMillis,
        subject = subject,
    )

    /** Indices of planned pages that are not in [pages]. */
    fun missingPageIndices(): List<Int> {
        // A set with no plan reports nothing missing, so it never counts as incomplete.
        val planned = plan?.plannedPages ?: return emptyList()
        // Pages are matched by their own index, not list position; duplicates collapse and indices
        // outside the plan are ignored.
        val present = pages.map { it.index }.toSet()
        // With plannedPages 4 and page indices {0, 2}, this returns [1, 3].
        return (0 until planned).filter { it !in present }
    }

    /**
     * Recomputed on each read from the plan and current pages.
     */
    val isIncomplete: Boolean get() = missingPageIndices().isNotEmpty()
}
