package com.gardetia.munja.core.notes

/**
 * A saved note set with its metadata.
 */
data class SavedNoteSet(
    val id: String,
    val title: String,
    val grade: Int,
    val language: NoteLanguage,
    val pageCount: Int,
    val updatedAtMillis: Long,
    val subject: String? = null,
)
