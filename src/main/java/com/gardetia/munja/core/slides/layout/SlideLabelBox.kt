/*
 * Places a figure label box with its anchor point, column side and reveal order.
 */
package com.gardetia.munja.core.slides.layout

import com.gardetia.munja.core.notes.FigureLabel

data class SlideLabelBox(
    val label: FigureLabel,
    val x: Float,
    val y: Float,
    val w: Float,
    val h: Float,
    val anchorX: Float,
    val anchorY: Float,
    val leftColumn: Boolean,
    val revealIndex: Int,
) {
    /**
     * The rect id comes from revealIndex, so index 2 gives "figure/label-2".
     */
    val rect: SlideRect get() = SlideRect("figure/label-$revealIndex", x, y, w, h)
}
