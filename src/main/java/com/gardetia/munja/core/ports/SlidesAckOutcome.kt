package com.gardetia.munja.core.ports

/**
 * Outcome of a call the gateway only acknowledges (rename, delete, timings).
 */
sealed interface SlidesAckOutcome {
    data object Ok : SlidesAckOutcome

    data object Unauthorized : SlidesAckOutcome

    data class Limited(val message: String) : SlidesAckOutcome

    data class Blocked(val message: String) : SlidesAckOutcome

    data class Failure(val message: String) : SlidesAckOutcome
}
