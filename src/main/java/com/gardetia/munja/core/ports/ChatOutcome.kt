package com.gardetia.munja.core.ports

/**
 * Outcome of a chat request.
 */
sealed interface ChatOutcome {
    /**
     * Ok wraps a ChatResult even when the action is RateLimited or Blocked; those are not
     * failures.
     */
    data class Ok(val result: ChatResult) : ChatOutcome
    data object Unauthorized : ChatOutcome

    /** The message was rejected as too long. */
    data object TooLong : ChatOutcome
    data class Failure(val reason: String) : ChatOutcome
}
