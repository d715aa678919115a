/*
 * Sealed result of PracticeApi.generate; only Ok carries a Quiz.
 */
package com.gardetia.munja.core.ports

import com.gardetia.munja.core.practice.Quiz

sealed interface PracticeGenerateOutcome {
    data class Ok(val quiz: Quiz) : PracticeGenerateOutcome
    data object Unauthorized : PracticeGenerateOutcome
    data class Limited(val message: String) : PracticeGenerateOutcome
    /**
     * An out-of-scope topic is its own case, separate from Limited and Failure, with its own
     * message.
     */
    data class OutOfScope(val message: String) : PracticeGenerateOutcome
    data class Failure(val reason: String) : PracticeGenerateOutcome
}
