package com.gardetia.munja.core.notes

/** Builds a set from this plan and its drafted pages, ordered by page index; the plan is kept as provenance. */
fun NotePlan.toSet(
    id: String,
    pages: List<NotePage>,
    source: NoteSource,
    updatedAtMillis: Long,
): NoteSet = NoteSet(
    id = id,
    title = title,
    grade = grade,
    subject = subject,
    chapter = chapter,
    topic = topic,
    language = language,
    style = style,
    pageCount = pageCount,
    source = source,
    pages = pages.sortedBy { it.index },
    updatedAtMillis = updatedAtMillis,
    plan = this,
)

/**
 * Apply refined pages to the set (copy semantics — callers replace the set they hold). [changed] is
 * keyed by page index; pages not in it are untouched. The version joins the list, keeping only the
 * last [NotesLimits.MAX_VERSIONS]. An empty [changed] returns the set as is.
 */
fun NoteSet.applyRefine(
    changed: List<NotePage>,
    version: NoteVersion,
    updatedAtMillis: Long,
): NoteSet {
    // Returning early keeps versions and the timestamp unchanged, so a refine that changed nothing
    // leaves no version entry.
    if (changed.isEmpty()) return this
    // A duplicate index in changed keeps the last page given for it; an index no page has is
    // dropped, so the page count never changes.
    val byIndex = changed.associateBy { it.index }
    return copy(
        pages = pages.map { byIndex[it.index] ?: it },
        versions = (versions + version).takeLast(NotesLimits.MAX_VERSIONS),
        updatedAtMillis = updatedAtMillis,
    )
}
