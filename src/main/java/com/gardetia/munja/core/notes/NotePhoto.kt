package com.gardetia.munja.core.notes

/** A photo attached to a note, given as its MIME type and its data. */
data class NotePhoto(
    val mimeType: String,
    val data: String,
)
