package com.gardetia.munja.core.notes

/**
 * One saved version of a topic's notes.
 */
data class NoteVersion(
    val index: Int,
    val label: String,
    val createdAtMillis: Long,
)
