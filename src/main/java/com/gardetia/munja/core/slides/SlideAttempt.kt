/*
 * Outcome of a slide attempt: the slide, a limit message, failure, or expiry.
 */
package com.gardetia.munja.core.slides

sealed interface SlideAttempt {
    data class Ok(val slide: Slide) : SlideAttempt
    data class Limited(val message: String) : SlideAttempt
    data object Failed : SlideAttempt
    data object Expired : SlideAttempt
}
