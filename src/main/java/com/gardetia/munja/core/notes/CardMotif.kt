package com.gardetia.munja.core.notes

/**
 * Card motif enumerates the line-art motif categories the template may pick
 * for a card. Wire form is the lowercase string.
 */
enum class CardMotif(
    val wire: String,
) {
    Plant("plant"),
    Animal("animal"),
    Drop("drop"),
    Flame("flame"),
    Leaf("leaf"),
    Sun("sun"),
    Book("book"),
    Flask("flask"),
    ;

    companion object {
        /**
         * Resolve a wire identifier (case-insensitive, trimmed) to a [CardMotif].
         * Unknown / null values fall back to [Book].
         */
        fun fromWire(value: String?): CardMotif {
            val target = value?.trim()?.lowercase() ?: return Book
            // Comparing the raw wire is enough here only because every CardMotif wire is already
            // lowercase; a mixed-case entry would never match.
            return entries.firstOrNull { it.wire == target } ?: Book
        }
    }
}
