package com.gardetia.munja.core.slides.layout

/** Full structural geometry for one WorkOut slide: the eyebrow, the heading and
 *  one [WorkOutRow] per item. [boxes] lists every rect of the slide, eyebrow and
 *  heading first, then each row's boxes in row order. */
data class WorkOutGeometry(
    val eyebrow: SlideRect,
    val heading: SlideRect,
    val rows: List<WorkOutRow>,
) {
    /**
     * Rebuilt on every access, never cached. Three rows give 2 + 3×3 = 11 rects, eyebrow and
     * heading first.
     */
    val boxes: List<SlideRect> get() = listOf(eyebrow, heading) + rows.flatMap { it.boxes }
}
