package com.gardetia.munja.core.slides.layout

/**
 * A named box with position [x], [y] and size [w] x [h].
 */
data class SlideRect(
    val name: String,
    val x: Float,
    val y: Float,
    val w: Float,
    val h: Float,
) {
    /**
     * Right and bottom edges are derived, not stored, so they always follow x, y, w and h.
     */
    val right: Float get() = x + w
    val bottom: Float get() = y + h
}
