package com.gardetia.munja.core.slides.layout

import com.gardetia.munja.core.slides.Slide

/**
 * One storyboard thumbnail of a [Slide].
 */
data class PlanThumb(val slide: Slide, val number: Int, val art: SlideRect, val foot: SlideRect)
