package com.gardetia.munja.core.feed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FeedReducerTest {
    private fun quiz(id: String) = FeedCard.Quiz(id = id, chapter = "Light",
        question = "Which?", options = listOf("a", "b"), correctIndex = 1, explanation = "b")

    @Test fun failedLoadKeepsCardsAndFlagsOffline() {
        val loaded = FeedReducer.reduce(FeedState(), FeedEvent.LoadedPage(listOf(quiz("1")), fromCache = false))
        val failed = FeedReducer.reduce(loaded, FeedEvent.LoadFailed("down"))
        assertEquals(1, failed.cards.size)
        assertTrue(failed.offline)
        assertEquals(FeedStatus.Error("down"), FeedReducer.reduce(FeedState(), FeedEvent.LoadFailed("down")).status)
    }
}
