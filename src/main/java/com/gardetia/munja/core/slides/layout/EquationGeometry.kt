package com.gardetia.munja.core.slides.layout

/**
 * The equation handout geometry:
 *  - `eyebrow`    — small label
 *  - `heading`    — page title
 *  - `band`       — the band panel
 *  - `left`       — left-hand side
 *  - `arrow`      — operator between the sides
 *  - `right`      — right-hand side
 *  - `condition`  — optional condition line, null if absent
 */
data class EquationGeometry(
    val eyebrow: SlideRect,
    val heading: SlideRect,
    val band: SlideRect,
    val left: SlideRect,
    val arrow: SlideRect,
    val right: SlideRect,
    val condition: SlideRect?,
) {
    /**
     * Order follows the constructor: eyebrow, heading, band, left, arrow, right, then condition. A
     * null condition is dropped, giving six rects instead of seven.
     */
    val boxes: List<SlideRect>
        get() = listOfNotNull(eyebrow, heading, band, left, arrow, right, condition)
}
