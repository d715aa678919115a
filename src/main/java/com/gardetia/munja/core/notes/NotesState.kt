package com.gardetia.munja.core.notes

import kotlin.ranges.coerceIn

/**
 * The Notes flow's whole state.
 *
 * The *inputs* (source/grade/subject/chapter/style/…) sit beside the generated [pages] and the
 * refine chat.
 */
data class NotesState(
    val status: NotesStatus = NotesStatus.Desk,

    // ── inputs ──────────────────────────────────────────────────────────────
    val source: NoteSource = NoteSource.Curriculum,
    val grade: Int? = null,
    val subject: String? = null,
    val chapter: String? = null,
    val topic: String = "",
    val freeText: String = "",
    val photos: List<NotePhoto> = emptyList(),
    val language: NoteLanguage = NoteLanguage.English,
    val style: NoteStyle = NoteStyle.Colourful,
    val pageCount: Int = NotesLimits.DEFAULT_PAGES,

    // ── curriculum & library ────────────────────────────────────────────────
    val curriculum: List<CurriculumGrade> = emptyList(),
    val library: List<SavedNoteSet> = emptyList(),

    // ── generation ──────────────────────────────────────────────────────────
    val noteId: String? = null,
    val readBack: String? = null,
    /** One slot per planned page — `null` until that page lands. */
    val pages: List<NotePage?> = emptyList(),
    /** Page indices that didn't generate. */
    val failedPages: List<Int> = emptyList(),
    /** The page in reading focus. */
    val currentPage: Int = 0,

    // ── refine chat ─────────────────────────────────────────────────────────
    val refineScope: RefineScope = RefineScope.WholeSet,
    val transcript: List<RefineTurn> = emptyList(),
    val updatedPages: List<Int> = emptyList(),
) {
    /** How many pages have landed. */
    val pagesDone: Int get() = pages.count { it != null }

    /** The pages that have landed, sorted by index. */
    val landedPages: List<NotePage> get() = pages.filterNotNull().sortedBy { it.index }

    /** The open set on either Preview or Refining. */
    val openSet: NoteSet?
        get() = when (val s = status) {
            is NotesStatus.Preview -> s.set
            is NotesStatus.Refining -> s.set
            else -> null
        }

    /** The page in reading focus within the open set. */
    val currentNotePage: NotePage?
        get() = openSet?.pages?.firstOrNull { it.index == currentPage }

    /** True once a grade is picked and the chosen source has its input. */
    val canGenerate: Boolean
        get() = grade != null && when (source) {
            // A curriculum request needs a non-blank chapter; subject is not checked here, so a
            // grade and chapter alone enable generation.
            NoteSource.Curriculum -> !chapter.isNullOrBlank()
            // Topic and free text are separate inputs: only topic counts toward readiness, so free
            // text alone never enables a Topic request.
            NoteSource.Topic -> topic.isNotBlank()
            // Any one photo is enough here, even though planRequest sends at most the first ten.
            NoteSource.Photos -> photos.isNotEmpty()
        }

    /** A refine is running. */
    val isRefining: Boolean get() = status is NotesStatus.Refining

    /** A reply is still being written into the transcript. */
    val isStreaming: Boolean get() = transcript.any { it.pending }

    /** The first three saved sets of the library. */
    val recall: List<SavedNoteSet> get() = library.take(NotesLimits.RECALL_CHIPS)

    /** The normalised request this state would send — null while [canGenerate] is false. */
    fun planRequest(): NotesPlanRequest? =
        if (grade == null || !canGenerate) null
        else NotesPlanRequest(
            grade = grade,
            subject = subject?.takeIf { it.isNotBlank() },
            chapter = chapter?.takeIf { it.isNotBlank() },
            topic = topic.takeIf { it.isNotBlank() },
            freeText = freeText.takeIf { it.isNotBlank() },
            language = language,
            style = style,
            pageCount = pageCount.coerceIn(NotesLimits.MIN_PAGES, NotesLimits.MAX_PAGES),
            photos = photos.take(NotesLimits.MAX_PHOTOS),
        )
}
