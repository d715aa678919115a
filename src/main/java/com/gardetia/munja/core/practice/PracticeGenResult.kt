/*
 * Being sealed, this result type lets callers branch exhaustively; only Ready carries a quiz with
 * its session, and the others carry a message, a reason or nothing.
 */
package com.gardetia.munja.core.practice

import com.gardetia.munja.core.session.Session

/** Result of the quiz-generation call. */
sealed interface PracticeGenResult {
    data class Ready(val quiz: Quiz, val session: Session) : PracticeGenResult
    data class Limited(val message: String) : PracticeGenResult
    data class OutOfScope(val message: String) : PracticeGenResult
    data object SessionExpired : PracticeGenResult
    data class Error(val reason: String) : PracticeGenResult
}
