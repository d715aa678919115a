package com.gardetia.munja.data

import com.gardetia.munja.core.feed.FeedCard
import com.gardetia.munja.core.feed.OutgoingInteraction
import com.gardetia.munja.core.ports.FeedFetchOutcome
import com.gardetia.munja.core.ports.InteractionOutcome
import com.gardetia.munja.testing.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OkHttpFeedApiTest {
    @Test
    fun `feed leaves out excluded cards and puts seen and answered ones last`() = runBlocking {
        val token = StandIns.login().idToken
        val api = OkHttpFeedApi(StandIns.http, StandIns.gateway().url)
        suspend fun feed(limit: Int, exclude: List<String> = emptyList()) = (api.fetchFeed(token, limit, exclude) as FeedFetchOutcome.Ok).cards
        val first = feed(4)
        assertEquals(4, first.size)
        val quiz = first.filterIsInstance<FeedCard.Quiz>().first()
        assertTrue(first[0] is FeedCard.Lesson && quiz.correctIndex in quiz.options.indices)
        assertTrue(feed(4, listOf(first[0].id)).none { it.id == first[0].id })
        val events = listOf(OutgoingInteraction("seen", first[0].id), OutgoingInteraction("answer", quiz.id, chosenIndex = 1))
        assertEquals(InteractionOutcome.Ok, api.postInteractions(token, events))
        assertEquals(setOf(first[0].id, quiz.id), feed(50).takeLast(2).map { it.id }.toSet())
    }
}
