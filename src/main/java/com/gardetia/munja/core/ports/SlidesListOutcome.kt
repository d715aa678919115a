/*
 * Result of listing decks: the deck summaries, an unauthorized marker with no data, or a failure
 * message.
 */
package com.gardetia.munja.core.ports

import com.gardetia.munja.core.slides.DeckSummary

sealed interface SlidesListOutcome {
    data class Ok(val decks: List<DeckSummary>) : SlidesListOutcome
    data object Unauthorized : SlidesListOutcome
    data class Failure(val message: String) : SlidesListOutcome
}
