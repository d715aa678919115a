package com.gardetia.munja.core.slides.layout

/** One compare card: its frame, art box, title and optional lines. */
data class CompareCardBox(
    val index: Int,
    val card: SlideRect,
    val art: SlideRect,
    val title: SlideRect,
    val lines: SlideRect?,
) {
    /**
     * Recomputed on each read; a null lines box is dropped, so the list holds three or four rects.
     */
    val boxes: List<SlideRect>
        get() = listOfNotNull(card, art, title, lines)
}
