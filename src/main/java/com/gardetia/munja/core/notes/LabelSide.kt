/*
 * Maps wire strings to label sides, trimming and lowercasing before matching.
 */
package com.gardetia.munja.core.notes

/** Side for node labels/callouts. */
enum class LabelSide(val wire: String) {
    Left("left"),
    Right("right"),
    Top("top"),
    Bottom("bottom");

    companion object {
        /**
         * Unknown or null input yields Left.
         */
        fun fromWire(value: String?): LabelSide =
            entries.firstOrNull { it.wire == value?.trim()?.lowercase() } ?: Left
    }
}
