package com.gardetia.munja.core.slides.layout

import com.gardetia.munja.core.slides.Slide

/** One slide's span on the clock, starting at [x] with width [w]. */
data class ClockSegment(
    val slide: Slide,
    val number: Int,
    val x: Float,
    val w: Float,
)
