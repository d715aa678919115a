package com.gardetia.munja.core.notes

/**
 * Presentation style of a note. [wire] is the string form the style is
 * stored and exchanged as.
 */
enum class NoteStyle(val wire: String) {
    /** The default style. */
    Colourful("colourful"),
    DiagramHeavy("diagram_heavy"),
    PrintFriendly("print_friendly");

    /**
     * Input is lowercased before comparison, so a wire value containing uppercase letters could
     * never match and would always resolve to Colourful.
     */
    companion object {
        /**
         * Resolves a wire value (trimmed, case-insensitive) to a style,
         * defaulting to [Colourful] for anything unknown or null.
         */
        fun fromWire(value: String?): NoteStyle =
            entries.firstOrNull { it.wire == value?.trim()?.lowercase() } ?: Colourful
    }
}
