/*
 * Pairs each lesson shape with its wire string and turns incoming wire strings back into shapes.
 */
package com.gardetia.munja.core.slides

/** The shape of the lesson. */
enum class LessonShape(val wire: String) {
    Balanced("balanced"),
    MorePractice("more_practice"),
    MoreExplaining("more_explaining");

    companion object {
        fun fromWire(value: String?): LessonShape {
            val normalized = value?.trim()?.lowercase()
            // Null, blank or unknown input gives Balanced, while " More_Practice " gives
            // MorePractice after trimming and lowercasing.
            return entries.find { it.wire == normalized } ?: Balanced
        }
    }
}
