/*
 * Models five results of fetching one slide; Blocked, Limited and Failure each carry a message for
 * the caller to show.
 */
package com.gardetia.munja.core.ports

import com.gardetia.munja.core.slides.Slide

/** Outcome of fetching one slide. */
sealed interface SlideOutcome {
    data class Ok(val slide: Slide) : SlideOutcome
    data object Unauthorized : SlideOutcome
    data class Blocked(val message: String) : SlideOutcome
    data class Limited(val message: String) : SlideOutcome
    data class Failure(val message: String) : SlideOutcome
}
