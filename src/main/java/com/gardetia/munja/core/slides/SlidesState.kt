package com.gardetia.munja.core.slides

import com.gardetia.munja.core.notes.CurriculumGrade
import com.gardetia.munja.core.notes.NotePhoto
import com.gardetia.munja.core.notes.SavedNoteSet

/**
 * The slides screen state, held in one immutable value.
 *
 * `library` holds recent decks; `noteLibrary` holds saved note sets (the from-my-notes picker).
 */
data class SlidesState(
    val status: SlidesStatus = SlidesStatus.Desk,
    // Form
    val source: DeckSource = DeckSource.Curriculum,
    /** Null until a grade is set; generation needs it. */
    val grade: Int? = null,
    val subject: String? = null,
    val chapter: String? = null,
    val topic: String = "",
    val freeText: String = "",
    val sourceNoteId: String? = null,
    val sourceNoteTitle: String? = null,
    val photos: List<NotePhoto> = emptyList(),
    val language: SlideLanguage = SlideLanguage.English,
    val shape: LessonShape = LessonShape.Balanced,
    val durationMinutes: Int = SlidesLimits.DEFAULT_DURATION,
    // Shelves
    val curriculum: List<CurriculumGrade> = emptyList(),
    val library: List<DeckSummary> = emptyList(),
    val noteLibrary: List<SavedNoteSet> = emptyList(),
    // Board
    val deckId: String? = null,
    val failedSlides: List<Int> = emptyList(),
    /** Null means "whole deck"; a slide number scopes refinement to it. */
    val selection: Int? = null,
    val transcript: List<RefineTurn> = emptyList(),
    val updatedSlides: List<Int> = emptyList(),
    // Play
    val actualSeconds: List<Int> = emptyList(),
    val timingsSaved: Boolean = false
) {
    /** The deck currently on the screen, from whichever board/refine/generating branch holds it. */
    val openDeck: SlideDeck?
        get() = when (val s = status) {
            is SlidesStatus.Board -> s.deck
            is SlidesStatus.Refining -> s.deck
            is SlidesStatus.Generating -> s.deck
            else -> null
        }

    /**
     * This is null when nothing is selected, when no deck is open, or when slideAt yields nothing
     * for the number.
     */
    val selectedSlide: Slide?
        get() = selection?.let { openDeck?.slideAt(it) }

    /**
     * With no selection, refinement targets the whole deck. A selected number becomes OneSlide
     * even when the open deck has no slide at it.
     */
    val refineScope: DeckScope
        get() = selection?.let { DeckScope.OneSlide(it) } ?: DeckScope.WholeDeck

    /**
     * The preview uses the raw durationMinutes, while planRequest sends the clamped value, so the
     * two can differ for out-of-range input.
     */
    val preview: ShapePreview
        get() = SlidesLimits.shapePreview(durationMinutes)

    /** A grade is set and the chosen source's input is present; Generate stays disabled otherwise. */
    val canGenerate: Boolean
        get() = when {
            grade == null -> false
            // Only the chapter is checked for the curriculum source; subject may still be null or
            // blank here.
            source == DeckSource.Curriculum -> !chapter.isNullOrBlank()
            source == DeckSource.MyNotes -> !sourceNoteId.isNullOrBlank()
            source == DeckSource.Topic -> topic.isNotBlank()
            // Any number of photos enables Generate, but planRequest sends at most the first ten.
            source == DeckSource.Photos -> photos.isNotEmpty()
            else -> false
        }

    /** The recall row: the first three library decks. */
    val recall: List<DeckSummary>
        get() = library.take(SlidesLimits.RECALL_CHIPS)

    /**
     * The plan request for the current form, or null while the form cannot generate. Sends only the
     * fields the chosen source uses, and clamps the duration and the number of photos.
     */
    fun planRequest(): SlidesPlanRequest? {
        // The grade null check comes first, even though canGenerate repeats it, so grade is a
        // non-null Int in the body below.
        val grade = grade ?: return null
        if (!canGenerate) return null
        val curriculum = source == DeckSource.Curriculum
        val topicSource = source == DeckSource.Topic
        // Each source-specific field is kept only when its source is chosen, so switching source
        // leaves no stale chapter, topic or note in the request; blank strings become null.
        return SlidesPlanRequest(
            grade = grade,
            durationMinutes = SlidesLimits.clampDuration(durationMinutes),
            subject = subject?.takeIf { it.isNotBlank() && curriculum },
            chapter = chapter?.takeIf { it.isNotBlank() && curriculum },
            topic = topic.takeIf { it.isNotBlank() && topicSource },
            freeText = freeText.takeIf { it.isNotBlank() && topicSource },
            sourceNoteId = sourceNoteId?.takeIf { it.isNotBlank() && source == DeckSource.MyNotes },
            language = language,
            shape = shape,
            photos = if (source == DeckSource.Photos) photos.take(SlidesLimits.MAX_PHOTOS) else emptyList(),
        )
    }
}
