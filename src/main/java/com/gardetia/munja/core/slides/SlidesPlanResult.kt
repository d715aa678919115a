package com.gardetia.munja.core.slides

import com.gardetia.munja.core.session.Session

/** Outcome of planning a deck; [Ready.session] is the session in use after the call. */
sealed interface SlidesPlanResult {
    data class Ready(val deckId: String, val deck: SlideDeck, val session: Session) : SlidesPlanResult
    data class Limited(val message: String) : SlidesPlanResult
    data class Blocked(val message: String) : SlidesPlanResult
    data class Error(val message: String) : SlidesPlanResult
    data object SessionExpired : SlidesPlanResult
}
