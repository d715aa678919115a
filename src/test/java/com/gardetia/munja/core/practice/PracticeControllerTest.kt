/*
 * Tests PracticeController against an anonymous PracticeApi whose generate and topics answers
 * come, in order, from a Script. A single FakeAuth stands in for both the auth port and the
 * session-store port. The first test runs the shared refresh-once contract for both calls. The
 * second checks how refusals and failures map to results, and when a refreshed session gets saved.
 */
package com.gardetia.munja.core.practice

import com.gardetia.munja.core.ports.FRESH
import com.gardetia.munja.core.ports.FakeAuth
import com.gardetia.munja.core.ports.PracticeApi
import com.gardetia.munja.core.ports.PracticeGenerateOutcome
import com.gardetia.munja.core.ports.PracticeTopicsOutcome
import com.gardetia.munja.core.ports.STALE
import com.gardetia.munja.core.ports.Script
import com.gardetia.munja.core.ports.answerWith
import com.gardetia.munja.core.ports.assertRefreshOnce
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PracticeControllerTest {
    private val quiz = Quiz("Light", null, Difficulty.MIXED, emptyList())
    private val subjects = listOf(SubjectTopics("Science", listOf("Light")))

    /**
     * Each controller gets a new fake port, so every call takes the next scripted answer and
     * records the token it carried. auth is passed twice because FakeAuth implements both ports.
     */
    private fun controller(auth: FakeAuth, script: Script) = PracticeController(
        object : PracticeApi {
            override suspend fun generate(idToken: String, topic: String, count: Int, difficulty: Difficulty): PracticeGenerateOutcome =
                script.next(idToken)
            override suspend fun topics(idToken: String): PracticeTopicsOutcome = script.next(idToken)
        },
        auth, auth,
    )

    /**
     * Both calls start from STALE, the session whose token the script can refuse before a replay
     * with "fresh".
     */
    private suspend fun generate(auth: FakeAuth, script: Script) = controller(auth, script).generate(STALE, "Light", 10, Difficulty.MIXED)
    private suspend fun topics(auth: FakeAuth, script: Script) = controller(auth, script).topics(STALE)

    @Test fun generateAndTopicsRefreshOnce() {
        // The lambda builds the expected Ready result for a given session: FRESH after a replay,
        // STALE when the first call went through.
        assertRefreshOnce(PracticeGenerateOutcome.Unauthorized, PracticeGenerateOutcome.Ok(quiz), PracticeGenResult.SessionExpired,
            { PracticeGenResult.Ready(quiz, it) }, ::generate)
        assertRefreshOnce(PracticeTopicsOutcome.Unauthorized, PracticeTopicsOutcome.Ok(subjects), PracticeTopicsResult.SessionExpired,
            { PracticeTopicsResult.Ready(subjects, it) }, ::topics)
    }

    @Test fun refusalsKeepTheirMessageAndFailuresBecomeFriendly() {
        // A Limited answer keeps the server's message, while Failure's "500" detail is replaced by
        // the controller's FRIENDLY text.
        assertEquals(PracticeGenResult.Limited("5 a day"), answerWith(PracticeGenerateOutcome.Limited("5 a day"), call = ::generate))
        assertEquals(PracticeGenResult.Error(PracticeController.FRIENDLY), answerWith(PracticeGenerateOutcome.Failure("500"), call = ::generate))
        // A failed topics call uses its own TOPICS_FRIENDLY text rather than FRIENDLY.
        assertEquals(PracticeTopicsResult.Error(PracticeController.TOPICS_FRIENDLY), answerWith(PracticeTopicsOutcome.Failure("500"), call = ::topics))
        // A replay the gateway accepted keeps the refreshed session even when it answers out of scope.
        val auth = FakeAuth("fresh")
        val outOfScope = answerWith(PracticeGenerateOutcome.Unauthorized, PracticeGenerateOutcome.OutOfScope("School topics only"), auth = auth, call = ::generate)
        assertEquals(PracticeGenResult.OutOfScope("School topics only"), outOfScope)
        assertEquals(listOf(FRESH), auth.saved)
        val failed = FakeAuth("fresh")
        // Here the replay after a refresh answered Failure, and the refreshed session is not
        // saved.
        answerWith(PracticeGenerateOutcome.Unauthorized, PracticeGenerateOutcome.Failure("500"), auth = failed, call = ::generate)
        assertTrue(failed.saved.isEmpty())
    }
}
