/*
 * Defines a closed set of events for the practice flow, split into load outcomes and user actions.
 * Because the interface is sealed, a `when` over these events can be exhaustive without an else
 * branch.
 */
package com.gardetia.munja.core.practice

import com.gardetia.munja.core.ports.PracticeRecord

sealed interface PracticeEvent {
    data class TopicsLoaded(val subjects: List<SubjectTopics>) : PracticeEvent
    data class HistoryLoaded(val records: List<PracticeRecord>, val streakDays: Int) : PracticeEvent
    data class QuizLoaded(val quiz: Quiz) : PracticeEvent
    data class Failed(val message: String) : PracticeEvent
    data class WentLimited(val message: String) : PracticeEvent
    data object RoundFinished : PracticeEvent

    /**
     * From here on the events carry user input or taps rather than load results.
     */
    data class TopicChanged(val text: String) : PracticeEvent
    data class CountChanged(val count: Int) : PracticeEvent
    data class DifficultyChanged(val difficulty: Difficulty) : PracticeEvent
    data class AnswerSubmitted(val input: AnswerInput) : PracticeEvent
    data class WentOutOfScope(val message: String) : PracticeEvent
    data object ContinueTapped : PracticeEvent
    data object StartRequested : PracticeEvent
    data object PlayAgain : PracticeEvent
    data object BackToSetup : PracticeEvent
}
