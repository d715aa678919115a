package com.gardetia.munja.core.notes

/**
 * Figure label anchored at a [LabelSide] of the artwork, with optional detail text.
 */
data class FigureLabel(
    val text: String,
    val detail: String? = null,
    val side: LabelSide,
)
