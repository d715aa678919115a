package com.gardetia.munja.core.slides.layout

/** The whole-board chalkboard surface, and what sits on it. */
data class BoardGeometry(
    val plate: SlideRect,
    val chalkTitle: SlideRect,
    val boardText: SlideRect,
    val note: SlideRect,
    val noteGlyph: SlideRect,
    val noteText: SlideRect,
) {
    /**
     * All six boxes are always present, with the plate first, ahead of what sits on it.
     */
    val boxes: List<SlideRect>
        get() = listOf(plate, chalkTitle, boardText, note, noteGlyph, noteText)
}
