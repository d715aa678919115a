/*
 * Closed set of quiz-flow steps: Setup and Loading carry no data, Playing holds the session,
 * Results the summary, and the other three a message.
 */
package com.gardetia.munja.core.practice

/** Where the quiz flow is. */
sealed interface PracticeStatus {
    data object Setup : PracticeStatus
    data object Loading : PracticeStatus
    data class Playing(val session: QuizSession) : PracticeStatus
    data class Results(val summary: QuizSummary) : PracticeStatus
    data class Limited(val message: String) : PracticeStatus
    data class OutOfScope(val message: String) : PracticeStatus
    data class Error(val message: String) : PracticeStatus
}
