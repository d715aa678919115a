package com.gardetia.munja.core.slides

import com.gardetia.munja.core.notes.NotePhoto

/** What the teacher asks a deck for; the sibling of NotesPlanRequest. Free-text fields may be null. */
data class SlidesPlanRequest(
    val grade: Int,
    val durationMinutes: Int = SlidesLimits.DEFAULT_DURATION,
    val subject: String? = null,
    val chapter: String? = null,
    val topic: String? = null,
    val freeText: String? = null,
    val sourceNoteId: String? = null,
    val language: SlideLanguage = SlideLanguage.English,
    val shape: LessonShape = LessonShape.Balanced,
    val photos: List<NotePhoto> = emptyList(),
)
