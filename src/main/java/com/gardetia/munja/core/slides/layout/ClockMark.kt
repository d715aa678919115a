package com.gardetia.munja.core.slides.layout

/** One labelled mark on the clock, at horizontal position [x]. */
data class ClockMark(
    val label: String,
    val x: Float,
)
