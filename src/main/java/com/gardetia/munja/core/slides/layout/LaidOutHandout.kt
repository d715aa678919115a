package com.gardetia.munja.core.slides.layout

/**
 * The laid-out handout: sections stacked down the page at their measured height.
 * [overflow] is true when the sections run past the bottom margin.
 */
data class LaidOutHandout(
    val sections: List<HandoutSection>,
    val overflow: Boolean,
)
