/*
 * Exercises QuizSession as an immutable value: submit yields a session with a pending Judgement,
 * and next settles that judgement and moves on. The first test follows a missed question to the
 * back of the queue, then a second miss that reveals the answer, and ends with the score and
 * stars. The second covers a right retry, an answer before any move, blank text, and submits of
 * the wrong kind or after the end.
 */
package com.gardetia.munja.core.practice

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class QuizSessionTest {
    private val mcq = PracticeQuestion.Mcq("2 + 2?", listOf("3", "4"), 1, "Four.", Difficulty.EASY)
    private val tf = PracticeQuestion.TrueFalse("The Sun is a star.", true, "It is.", Difficulty.EASY)
    private val blank = PracticeQuestion.FillBlank("Capital of France?", listOf("Paris"), "Paris.", Difficulty.EASY)

    @Test fun firstMissGoesToTheBackOnceAndASecondMissRevealsAndSettles() {
        // Questions are asked in list order: mcq, then tf, then blank.
        val start = QuizSession.ofQuestions(listOf(mcq, tf, blank))
        val missed = start.submit(AnswerInput.McqChoice(0))
        // A first miss is requeued but not revealed, and the correct text "4" is option index 1.
        assertEquals(Judgement(false, "4", "Four.", revealed = false, requeued = true), missed.pending)
        assertSame(mcq, missed.current)
        // Submitting again while a judgement is pending returns the same instance.
        assertSame(missed, missed.submit(AnswerInput.McqChoice(1)))

        // The missed mcq goes behind tf and blank, so 3 questions are still owed.
        val retryAtBack = missed.next()
        assertSame(tf, retryAtBack.current)
        assertEquals(3, retryAtBack.remaining)
        val twoRight = retryAtBack.submit(AnswerInput.TfChoice(true)).next()
            .submit(AnswerInput.BlankText(" \u00A0PARIS ")).next()
        assertSame(mcq, twoRight.current)
        assertEquals(2, twoRight.firstTryCorrect)
        // Two of the three questions are settled, so progress is 2/3.
        assertEquals(2f / 3, twoRight.progress)

        // A second miss on the requeued question reveals the answer and is not requeued again.
        val revealed = twoRight.submit(AnswerInput.McqChoice(0))
        assertEquals(Judgement(false, "4", "Four.", revealed = true, requeued = false), revealed.pending)
        val done = revealed.next()
        assertTrue(done.done)
        assertNull(done.current)
        val summary = done.summary()
        // Rows keep the original question order; the twice-missed mcq is neither first-try nor
        // learned.
        assertEquals(listOf(false to true, true to false, true to false), summary.rows.map { it.firstTry to it.learned })
        // 2 of 3 gives 66, not 67, so the percentage is not rounded up; it earns 2 stars.
        assertEquals(66 to 2, summary.scorePercent to summary.stars)
    }

    @Test fun aRightRetrySettlesWithoutCreditAndMovesNeedAnAnswer() {
        val start = QuizSession.ofQuestions(listOf(mcq))
        // next with no pending judgement returns the same session.
        assertSame(start, start.next())
        val retried = start.submit(AnswerInput.McqChoice(0)).next().submit(AnswerInput.McqChoice(1))
        assertEquals(Judgement(true, "4", "Four.", revealed = false, requeued = false), retried.pending)
        val done = retried.next()
        assertTrue(done.done)
        // A right answer on the retry gets no first-try credit and leaves learnedCount at 0.
        assertEquals(0 to 0, done.firstTryCorrect to done.learnedCount)
        // A blank answer of only spaces is judged wrong rather than rejected.
        assertEquals(false, QuizSession.ofQuestions(listOf(blank)).submit(AnswerInput.BlankText("  ")).pending?.correct)
        // A true/false answer to an mcq, or any answer once the session is done, throws
        // IllegalStateException.
        assertTrue(runCatching { start.submit(AnswerInput.TfChoice(true)) }.exceptionOrNull() is IllegalStateException)
        assertTrue(runCatching { done.submit(AnswerInput.McqChoice(1)) }.exceptionOrNull() is IllegalStateException)
    }
}
