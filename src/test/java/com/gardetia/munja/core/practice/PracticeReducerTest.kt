/*
 * Folds PracticeEvents through PracticeReducer. One test takes a one-question round from load
 * through answer, continue and finish to the results, then back to setup. The other checks that
 * round events are ignored outside a round and that count and topic inputs are clamped.
 */
package com.gardetia.munja.core.practice

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class PracticeReducerTest {
    private val quiz = Quiz("Light", "Science", Difficulty.EASY,
        listOf(PracticeQuestion.TrueFalse("Light bends.", true, "It refracts.", Difficulty.EASY)))

    private fun PracticeState.then(vararg events: PracticeEvent) = events.fold(this, PracticeReducer::reduce)

    @Test fun roundRunsFromLoadToResultsAndBackToSetup() {
        val playing = PracticeState().then(PracticeEvent.StartRequested, PracticeEvent.QuizLoaded(quiz))
        assertEquals(quiz, playing.quiz)
        val answered = playing.then(PracticeEvent.AnswerSubmitted(AnswerInput.TfChoice(true)))
        // The answer is judged but held as pending until ContinueTapped moves on.
        assertNotNull((answered.status as PracticeStatus.Playing).session.pending)
        val finished = answered.then(PracticeEvent.ContinueTapped, PracticeEvent.RoundFinished)
        // With one true/false question answered right first time, the summary is 1 of 1 and the
        // question is not marked learned.
        val summary = QuizSummary(1, 1, listOf(ReviewRow(quiz.questions[0], firstTry = true, learned = false)))
        assertEquals(PracticeStatus.Results(summary), finished.status)
        // BackToSetup restores the default state in full, quiz included.
        assertEquals(PracticeState(), finished.then(PracticeEvent.BackToSetup))
    }

    @Test fun roundEventsOutsideARoundAndInputsAreBounded() {
        val idle = PracticeState(status = PracticeStatus.Error("x"))
        // In the Error status there is no round, so each of these events leaves the state equal.
        for (e in listOf(PracticeEvent.AnswerSubmitted(AnswerInput.TfChoice(true)), PracticeEvent.ContinueTapped, PracticeEvent.RoundFinished)) {
            assertEquals(idle, idle.then(e))
        }
        // A count of 99 is cut to MAX_COUNT, 0 is raised to MIN_COUNT, and a 200-character topic
        // is cut to MAX_TOPIC characters.
        assertEquals(PracticeLimits.MAX_COUNT, idle.then(PracticeEvent.CountChanged(99)).count)
        assertEquals(PracticeLimits.MIN_COUNT, idle.then(PracticeEvent.CountChanged(0)).count)
        assertEquals(PracticeLimits.MAX_TOPIC, idle.then(PracticeEvent.TopicChanged("x".repeat(200))).topic.length)
    }
}
