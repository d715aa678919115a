/*
 * Gives a deck fetch three outcomes: the deck with its session, an error message, or an expired
 * session.
 */
package com.gardetia.munja.core.slides

import com.gardetia.munja.core.session.Session

/** Result of fetching a single deck. */
sealed interface SlidesDeckResult {
    data class Ready(val deck: SlideDeck, val session: Session) : SlidesDeckResult
    data class Error(val message: String) : SlidesDeckResult
    data object SessionExpired : SlidesDeckResult
}
