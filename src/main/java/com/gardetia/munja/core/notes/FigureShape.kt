/*
 * Maps wire strings to flow shapes; matching is exact and case-sensitive after trimming.
 */
package com.gardetia.munja.core.notes

/** Diagram flow shapes. */
enum class FigureShape(val wire: String) {
    OrganicBlob("organicBlob"),
    Cycle("cycle"),
    ProcessArrows("processArrows"),
    ContainerBox("containerBox");

    companion object {
        /**
         * Null or unmatched input yields ContainerBox.
         */
        fun fromWire(value: String?): FigureShape =
            entries.firstOrNull { it.wire == value?.trim() } ?: ContainerBox
    }
}
