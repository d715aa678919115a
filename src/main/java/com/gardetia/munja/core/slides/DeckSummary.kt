package com.gardetia.munja.core.slides

/** A saved deck as the library shows it — metadata only, no slide bodies. */
data class DeckSummary(
    val id: String,
    val title: String,
    val grade: Int,
    val durationMinutes: Int,
    val slideCount: Int,
    val language: SlideLanguage,
    val updatedAtMillis: Long,
)
