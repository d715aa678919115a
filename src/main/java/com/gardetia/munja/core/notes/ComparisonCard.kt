package com.gardetia.munja.core.notes

/**
 * Comparison card: a title, a motif and its text lines.
 */
data class ComparisonCard(
    val title: String,
    val motif: CardMotif,
    val lines: List<String>,
)
