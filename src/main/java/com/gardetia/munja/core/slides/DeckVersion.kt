package com.gardetia.munja.core.slides

/**
 * One version of the lesson. The creation date comes through as millis.
 */
data class DeckVersion(
    val index: Int,
    val label: String,
    val createdAtMillis: Long,
)
