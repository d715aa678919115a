package com.gardetia.munja.core.slides.layout

/** Disc and text box of one tick. */
data class TickBox(val disc: SlideRect, val text: SlideRect) {
    /**
     * Disc comes first, then text.
     */
    val boxes: List<SlideRect> get() = listOf(disc, text)
}
