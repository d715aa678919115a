/*
 * Tests FeedController's load and post paths against a FeedApi whose two methods both draw answers
 * from one Script keyed by the token passed in. Each helper builds a fresh controller from the
 * given FakeAuth and Script and calls it with STALE. load asks for 10 cards and excludes none. The
 * shared helpers check one refresh-and-replay on a refused token and check that failures become
 * FRIENDLY copy.
 */
package com.gardetia.munja.core.feed

import com.gardetia.munja.core.ports.FakeAuth
import com.gardetia.munja.core.ports.FeedApi
import com.gardetia.munja.core.ports.FeedFetchOutcome
import com.gardetia.munja.core.ports.InteractionOutcome
import com.gardetia.munja.core.ports.STALE
import com.gardetia.munja.core.ports.Script
import com.gardetia.munja.core.ports.answerWith
import com.gardetia.munja.core.ports.assertRefreshOnce
import org.junit.Assert.assertEquals
import org.junit.Test

class FeedControllerTest {
    private val cards = listOf(FeedCard.Lesson("L", "Light", "Rays", listOf("straight"), null))
    private val events = listOf(OutgoingInteraction("save", "L"))

    /**
     * One FakeAuth fills both auth parameters, so refreshes and saves show up on the same object.
     */
    private fun controller(auth: FakeAuth, script: Script) = FeedController(
        object : FeedApi {
            override suspend fun fetchFeed(idToken: String, limit: Int, exclude: List<String>): FeedFetchOutcome =
                script.next(idToken)
            override suspend fun postInteractions(idToken: String, events: List<OutgoingInteraction>): InteractionOutcome =
                script.next(idToken)
        },
        auth, auth,
    )

    private suspend fun load(auth: FakeAuth, script: Script) = controller(auth, script).load(STALE, 10, emptyList())
    private suspend fun post(auth: FakeAuth, script: Script) = controller(auth, script).post(STALE, events)

    @Test fun loadAndPostRefreshOnce() {
        // Each lambda builds the expected success from the session the helper passes in.
        // InteractionOutcome.Ok carries no payload, so Posted holds only that session.
        assertRefreshOnce(FeedFetchOutcome.Unauthorized, FeedFetchOutcome.Ok(cards), FeedLoadResult.SessionExpired,
            { FeedLoadResult.Loaded(cards, it) }, ::load)
        assertRefreshOnce(InteractionOutcome.Unauthorized, InteractionOutcome.Ok, FeedPostResult.SessionExpired,
            { FeedPostResult.Posted(it) }, ::post)
    }

    @Test fun failuresBecomeFriendlyCopy() {
        val error = FeedLoadResult.Error(FeedController.FRIENDLY)
        assertEquals(error, answerWith(FeedFetchOutcome.Failure("500"), call = ::load))
        // A refused token that is refreshed and then fails on replay gives the same friendly error
        // as a direct failure.
        assertEquals(error, answerWith(FeedFetchOutcome.Unauthorized, FeedFetchOutcome.Failure("500"), call = ::load))
        assertEquals(FeedPostResult.Error(FeedController.FRIENDLY), answerWith(InteractionOutcome.Failure("500"), call = ::post))
    }
}
