package com.gardetia.munja.core.notes

/** What the user asks for. `topic`/`chapter`/`subject` are free text. */
data class NotesPlanRequest(
    val grade: Int,
    val subject: String? = null,
    val chapter: String? = null,    // free text — "Light"
    val topic: String? = null,      // free text — "Ray Diagrams"
    val freeText: String? = null,   // anything the other fields don't capture
    val language: NoteLanguage = NoteLanguage.English,
    val style: NoteStyle = NoteStyle.Colourful,
    val pageCount: Int = NotesLimits.DEFAULT_PAGES,
    val photos: List<NotePhoto> = emptyList(),
)
