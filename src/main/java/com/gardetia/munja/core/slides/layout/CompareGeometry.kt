package com.gardetia.munja.core.slides.layout

/**
 * The compare handout:
 *  - `eyebrow`      — small label
 *  - `heading`      — page title
 *  - `cards`        — the comparison cards, each with its own boxes
 */
data class CompareGeometry(
    val eyebrow: SlideRect,
    val heading: SlideRect,
    val cards: List<CompareCardBox>,
) {
    /**
     * Eyebrow and heading come first, then each card's boxes in card order; no cards gives just
     * those two.
     */
    val boxes: List<SlideRect>
        get() = listOf(eyebrow, heading) + cards.flatMap { it.boxes }
}
