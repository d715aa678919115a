/*
 * Tests MindmapController.generate against a MindmapApi that answers from a Script keyed by token.
 * One FakeAuth fills both auth parameters, and each call starts from STALE for topic "Light". The
 * tests check a single refresh-and-replay, that OutOfScope keeps the server's message, that
 * Failure becomes FRIENDLY copy, and that a failed replay saves no refreshed session.
 */
package com.gardetia.munja.core.mindmap

import com.gardetia.munja.core.ports.FakeAuth
import com.gardetia.munja.core.ports.MindmapApi
import com.gardetia.munja.core.ports.MindmapGenerateOutcome
import com.gardetia.munja.core.ports.STALE
import com.gardetia.munja.core.ports.Script
import com.gardetia.munja.core.ports.answerWith
import com.gardetia.munja.core.ports.assertRefreshOnce
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MindmapControllerTest {
    private val map = MindMap("Light", "How it travels", emptyList())

    private suspend fun generate(auth: FakeAuth, script: Script) = MindmapController(
        object : MindmapApi {
            override suspend fun generate(idToken: String, topic: String): MindmapGenerateOutcome = script.next(idToken)
        },
        auth, auth,
    ).generate(STALE, "Light")

    @Test fun refusedTokenIsRefreshedOnce() = assertRefreshOnce(
        MindmapGenerateOutcome.Unauthorized, MindmapGenerateOutcome.Ok(map), MindmapResult.SessionExpired,
        { MindmapResult.Ready(map, it) }, ::generate,
    )

    @Test fun outOfScopeKeepsItsMessageAndFailuresBecomeFriendly() {
        assertEquals(MindmapResult.OutOfScope("Try a school topic"), answerWith(MindmapGenerateOutcome.OutOfScope("Try a school topic"), call = ::generate))
        assertEquals(MindmapResult.Error(MindmapController.FRIENDLY), answerWith(MindmapGenerateOutcome.Failure("500"), call = ::generate))
        val auth = FakeAuth("fresh")
        // The result is discarded, and only the empty saved list is checked afterwards.
        answerWith(MindmapGenerateOutcome.Unauthorized, MindmapGenerateOutcome.Failure("500"), auth = auth, call = ::generate)
        assertTrue(auth.saved.isEmpty())
    }
}
