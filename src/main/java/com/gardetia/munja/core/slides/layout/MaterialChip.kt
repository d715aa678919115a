/*
 * A material chip's text and position, with its rectangle.
 */
package com.gardetia.munja.core.slides.layout

data class MaterialChip(val text: String, val x: Float, val y: Float, val w: Float, val h: Float) {
    val rect get() = SlideRect("activity/material", x, y, w, h)
}
