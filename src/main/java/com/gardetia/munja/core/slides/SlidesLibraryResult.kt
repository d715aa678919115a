/*
 * Library fetches end in one of three outcomes, and only Ready carries a Session, alongside the
 * deck summaries.
 */
package com.gardetia.munja.core.slides

import com.gardetia.munja.core.session.Session

/** Result of fetching the deck library. */
sealed interface SlidesLibraryResult {
    data class Ready(val decks: List<DeckSummary>, val session: Session) : SlidesLibraryResult
    data class Error(val message: String) : SlidesLibraryResult
    data object SessionExpired : SlidesLibraryResult
}
