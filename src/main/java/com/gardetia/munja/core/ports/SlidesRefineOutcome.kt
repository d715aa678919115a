/*
 * Result of refining a deck, with the same five cases as planning and duplication.
 */
package com.gardetia.munja.core.ports

import com.gardetia.munja.core.slides.DeckVersion
import com.gardetia.munja.core.slides.SlideDeck

sealed interface SlidesRefineOutcome {
    /**
     * Success carries the deck, a version, and a message, so callers get all three at once.
     */
    data class Ok(
        val deck: SlideDeck,
        val version: DeckVersion,
        val message: String,
    ) : SlidesRefineOutcome
    /**
     * A single shared object, since this case carries no data.
     */
    data object Unauthorized : SlidesRefineOutcome
    data class Limited(val message: String) : SlidesRefineOutcome
    data class Blocked(val message: String) : SlidesRefineOutcome
    data class Failure(val message: String) : SlidesRefineOutcome
}
