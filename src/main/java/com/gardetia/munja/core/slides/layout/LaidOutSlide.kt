package com.gardetia.munja.core.slides.layout

import com.gardetia.munja.core.slides.Slide
import com.gardetia.munja.core.slides.SlideBlock

/**
 * One laid-out slide: the slide, the body text size chosen for it, where its content sits
 * and whether it overflows.
 */
data class LaidOutSlide(
    val slide: Slide,
    val bodyPt: Float,
    val overflow: Boolean,
    val contentY: Float,
    val contentH: Float,
    val wide: Boolean = false,
) {
    /** The type scale for [bodyPt]. */
    val type: SlideTypeScale get() = SlideTypeScale.of(bodyPt)

    /** The slide's content block. */
    val block: SlideBlock? get() = slide.block
}
