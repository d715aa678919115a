/*
 * Success carries no data, unlike a feed fetch; only a failure keeps a reason string.
 */
package com.gardetia.munja.core.ports

/** Outcome of posting interactions. */
sealed interface InteractionOutcome {
    data object Ok : InteractionOutcome
    data object Unauthorized : InteractionOutcome
    data class Failure(val reason: String) : InteractionOutcome
}
