package com.gardetia.munja.core.notes

/**
 * Visual variant of a callout in the template body:
 *
 * - **Remember** — what to keep in mind.
 * - **TryAtHome** — something the student can try at home.
 * - **LookClosely** — an observation cue.
 *
 * The wire identifier is the camelCase variant name.
 */
enum class CalloutVariant(
    val wire: String,
) {
    Remember("remember"),
    TryAtHome("tryAtHome"),
    LookClosely("lookClosely"),
    ;

    companion object {
        /**
         * Resolve a wire identifier (case-insensitive, trimmed) to a [CalloutVariant].
         * Returns [LookClosely] when the input is null or unknown.
         */
        fun fromWire(value: String?): CalloutVariant {
            // Blank or whitespace-only input trims to an empty string, matches nothing and also
            // yields LookClosely.
            val target = value?.trim()?.lowercase() ?: return LookClosely
            // Lowercases the stored wire too, because "tryAtHome" and "lookClosely" contain
            // capitals; comparing against the raw wire would never match them, and every
            // mixed-case input would fall back to LookClosely.
            return entries.firstOrNull { it.wire.lowercase() == target } ?: LookClosely
        }
    }
}
