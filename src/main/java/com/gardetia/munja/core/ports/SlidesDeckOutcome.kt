package com.gardetia.munja.core.ports

import com.gardetia.munja.core.slides.SlideDeck

/** Outcome of a call that returns one renderable deck. */
sealed interface SlidesDeckOutcome {
    data class Ok(val deck: SlideDeck) : SlidesDeckOutcome
    data object Unauthorized : SlidesDeckOutcome
    data class Failure(val message: String) : SlidesDeckOutcome

    /** The call was refused by a limit; [message] describes it. */
    data class Limited(val message: String) : SlidesDeckOutcome
}
