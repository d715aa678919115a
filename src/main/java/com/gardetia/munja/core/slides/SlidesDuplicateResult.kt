package com.gardetia.munja.core.slides

import com.gardetia.munja.core.session.Session

/** Result of duplicating a deck — the new deck's id. */
sealed interface SlidesDuplicateResult {
    /**
     * Ready holds the new deck's id, not the source's, plus a session; expiry gets its own case.
     */
    data class Ready(val deckId: String, val session: Session) : SlidesDuplicateResult
    data class Error(val message: String) : SlidesDuplicateResult
    data object SessionExpired : SlidesDuplicateResult
}
