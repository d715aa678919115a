/*
 * Result of duplicating slides: success carries a deck id, while every other case carries only a
 * message or nothing.
 */
package com.gardetia.munja.core.ports

sealed interface SlidesDuplicateOutcome {
    data class Ok(val deckId: String) : SlidesDuplicateOutcome
    data object Unauthorized : SlidesDuplicateOutcome
    data class Limited(val message: String) : SlidesDuplicateOutcome
    data class Blocked(val message: String) : SlidesDuplicateOutcome
    data class Failure(val message: String) : SlidesDuplicateOutcome
}
