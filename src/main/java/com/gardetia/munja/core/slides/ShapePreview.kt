package com.gardetia.munja.core.slides

/**
 * Preview of a lesson shape: the slide count and [spareSeconds], the spare time
 * left in the slot.
 */
data class ShapePreview(val slides: Int, val spareSeconds: Int) {
    /**
     * Integer division truncates, so 119 spare seconds shows as 1 minute.
     */
    val spareMinutes: Int get() = spareSeconds / 60
}
