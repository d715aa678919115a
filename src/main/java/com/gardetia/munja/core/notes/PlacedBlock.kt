package com.gardetia.munja.core.notes

/** A block placed at offset (x, y) with size w × h. */
data class PlacedBlock(
    val block: NoteBlock,
    val x: Float,
    val y: Float,
    val w: Float,
    val h: Float,
) {
    /**
     * Right and bottom edges are in the same units as x, y, w and h.
     */
    val right: Float get() = x + w
    val bottom: Float get() = y + h
}
