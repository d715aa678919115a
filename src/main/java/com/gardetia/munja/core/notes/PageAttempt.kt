package com.gardetia.munja.core.notes

/** One generated page OR the reason it couldn't be generated. */
sealed interface PageAttempt {
    data class Ok(val page: NotePage) : PageAttempt
    /** A usage limit was reached. */
    data class Limited(val message: String) : PageAttempt
    /** The set is no longer valid. */
    data object Expired : PageAttempt
    /**
     * Carries no reason, unlike Limited and Expired.
     */
    data object Failed : PageAttempt
}
