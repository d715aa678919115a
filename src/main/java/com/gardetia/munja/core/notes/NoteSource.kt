package com.gardetia.munja.core.notes

/**
 * Where a note set's content came from.
 */
enum class NoteSource(val wire: String) {
    Curriculum("curriculum"),
    Topic("topic"),
    Photos("photos");

    companion object {
        /** Matches a trimmed, lower-cased wire value; falls back to [Curriculum]. */
        fun fromWire(value: String?): NoteSource {
            // A null value stays null, matches no entry and falls back.
            val wanted = value?.trim()?.lowercase()
            // Unknown or blank values also become Curriculum, never an error.
            return entries.firstOrNull { it.wire == wanted } ?: Curriculum
        }
    }
}
