/*
 * Maps each note language to a short code used on the wire.
 */
package com.gardetia.munja.core.notes

enum class NoteLanguage(
    val wire: String,
) {
    English("en"),
    Marathi("mr"),
    ;

    companion object {
        /**
         * Trims and lowercases the input, so " MR " gives Marathi; null or unknown codes fall back
         * to English.
         */
        fun fromWire(value: String?): NoteLanguage =
            entries.firstOrNull { it.wire == value?.trim()?.lowercase() } ?: English
    }
}
