package com.gardetia.munja.core.slides

/**
 * The language a generated deck is written in.
 */
enum class SlideLanguage(val wire: String) {
    English("en"),
    Marathi("mr"),
    ;

    companion object {
        /** Falls back to [English] for unknown or missing values. */
        fun fromWire(value: String?): SlideLanguage {
            val normalized = value?.trim()?.lowercase()
            // Trimmed and lowercased, so " MR " resolves to Marathi; null, blank or unknown values
            // give English.
            return entries.firstOrNull { it.wire == normalized } ?: English
        }
    }
}
