/*
 * Tests FeedReducer, a pure step from FeedState and FeedEvent to the next state. Loaded pages
 * append cards without repeating ids and set the offline flag from fromCache. A follow-up page
 * that adds nothing marks the feed exhausted, but an empty first page does not. Answers are kept
 * per card id and judged against the quiz's correctIndex.
 */
package com.gardetia.munja.core.feed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FeedReducerTest {
    /**
     * correctIndex is 1, so answering 1 is correct and answering 0 is wrong.
     */
    private fun quiz(id: String) = FeedCard.Quiz(id = id, chapter = "Light",
        question = "Which?", options = listOf("a", "b"), correctIndex = 1, explanation = "b")

    @Test fun failedLoadKeepsCardsAndFlagsOffline() {
        val loaded = FeedReducer.reduce(FeedState(), FeedEvent.LoadedPage(listOf(quiz("1")), fromCache = false))
        // With cards already shown, a failed load keeps them and sets offline. With no cards, the
        // status becomes Error carrying the message instead.
        val failed = FeedReducer.reduce(loaded, FeedEvent.LoadFailed("down"))
        assertEquals(1, failed.cards.size)
        assertTrue(failed.offline)
        assertEquals(FeedStatus.Error("down"), FeedReducer.reduce(FeedState(), FeedEvent.LoadFailed("down")).status)
    }

    @Test fun pagesDropRepeatsAndAnEmptyFollowUpExhausts() {
        val first = FeedReducer.reduce(FeedState(), FeedEvent.LoadedPage(listOf(quiz("1"), quiz("2")), fromCache = true))
        assertTrue(first.offline)
        assertFalse(first.exhausted)
        // Quiz "2" repeats, so only "3" is added, and fromCache false clears the offline flag set
        // by the cached first page.
        val second = FeedReducer.reduce(first, FeedEvent.LoadedPage(listOf(quiz("2"), quiz("3")), fromCache = false))
        assertEquals(listOf("1", "2", "3"), second.cards.map { it.id })
        assertFalse(second.offline)
        // This page's only card is already present, so nothing new is added and the feed is
        // exhausted.
        assertTrue(FeedReducer.reduce(second, FeedEvent.LoadedPage(listOf(quiz("3")), fromCache = false)).exhausted)
        assertFalse(FeedReducer.reduce(FeedState(), FeedEvent.LoadedPage(emptyList(), fromCache = false)).exhausted)
    }

    @Test fun answersAreJudgedOnQuizCardsOnly() {
        val lesson = FeedCard.Lesson("L", "Light", "Rays", listOf("straight"), null)
        val state = FeedReducer.reduce(FeedState(), FeedEvent.LoadedPage(listOf(quiz("1"), lesson), fromCache = false))
        val wrong = FeedReducer.reduce(state, FeedEvent.Answered("1", 0))
        assertEquals(QuizAnswer(0, correct = false), wrong.answers["1"])
        // A second answer to the same card replaces the first, and its correctness is judged
        // again.
        assertEquals(QuizAnswer(1, correct = true), FeedReducer.reduce(wrong, FeedEvent.Answered("1", 1)).answers["1"])
        // Answering a lesson card or an unknown id returns a state equal to the input.
        assertEquals(state, FeedReducer.reduce(state, FeedEvent.Answered("L", 1)))
        assertEquals(state, FeedReducer.reduce(state, FeedEvent.Answered("missing", 1)))
    }
}
