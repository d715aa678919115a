/*
 * Result of a slide planning call; because the interface is sealed, a `when` over it must handle
 * all five cases.
 */
package com.gardetia.munja.core.ports

import com.gardetia.munja.core.slides.SlideDeck

sealed interface SlidesPlanOutcome {
    /**
     * Success returns the deck id alongside the full deck.
     */
    data class Ok(val deckId: String, val deck: SlideDeck) : SlidesPlanOutcome
    data object Unauthorized : SlidesPlanOutcome
    data class Limited(val message: String) : SlidesPlanOutcome
    data class Blocked(val message: String) : SlidesPlanOutcome
    data class Failure(val message: String) : SlidesPlanOutcome
}
