/*
 * Sealed set of outcomes from refining a slide deck, so a `when` over it can be exhaustive: a
 * ready deck with its version, message and session, or a failure case.
 */
package com.gardetia.munja.core.slides

import com.gardetia.munja.core.session.Session

sealed interface SlidesRefineResult {
    data class Ready(
        val deck: SlideDeck,
        val version: DeckVersion,
        val message: String,
        val session: Session,
    ) : SlidesRefineResult

    data class Blocked(val message: String) : SlidesRefineResult
    data class Limited(val message: String) : SlidesRefineResult
    /**
     * Singleton carrying no message, unlike the other non-ready outcomes.
     */
    data object SessionExpired : SlidesRefineResult
    data class Error(val message: String) : SlidesRefineResult
}
