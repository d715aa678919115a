/*
 * Tests SlidesController against the Api fake, where every call except slide takes the next Script
 * answer. slide instead calls a lambda keyed on the token and the index, so batch tests can refuse
 * or fail chosen slides. The tests cover the refresh-once contract for plan and get, how outcomes
 * map to results, how timings are cleaned, the quiet retry per slide, a limit that halts a batch,
 * and the single shared refresh in generateSlides.
 */
package com.gardetia.munja.core.slides

import com.gardetia.munja.core.ports.FRESH
import com.gardetia.munja.core.ports.FakeAuth
import com.gardetia.munja.core.ports.STALE
import com.gardetia.munja.core.ports.Script
import com.gardetia.munja.core.ports.SlideOutcome
import com.gardetia.munja.core.ports.SlidesAckOutcome
import com.gardetia.munja.core.ports.SlidesApi
import com.gardetia.munja.core.ports.SlidesCurriculumOutcome
import com.gardetia.munja.core.ports.SlidesDeckOutcome
import com.gardetia.munja.core.ports.SlidesDuplicateOutcome
import com.gardetia.munja.core.ports.SlidesListOutcome
import com.gardetia.munja.core.ports.SlidesPlanOutcome
import com.gardetia.munja.core.ports.SlidesRefineOutcome
import com.gardetia.munja.core.ports.answerWith
import com.gardetia.munja.core.ports.assertRefreshOnce
import com.gardetia.munja.core.session.Session
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class SlidesControllerTest {
    /**
     * The slide equals any other built with the same index, which lets results be compared to
     * slide(i) directly.
     */
    private fun slide(i: Int) = Slide(i, SlideAct.Teach, SlideBlockType.BigIdea, "Slide $i", 120, back = SlideBack("Ask", "Do", "Watch"), ready = true)
    /**
     * The deck has no slides and serves only as the Ok payload for plan and get.
     */
    private val deck = SlideDeck("d1", "Light", 8, language = SlideLanguage.English, shape = LessonShape.Balanced,
        durationMinutes = 40, spareSeconds = 120, slides = emptyList())

    /** Fake slides port: scripted answers, except slides, which [slide] answers by token and index. */
    private class Api(
        val script: Script = Script(),
        val slide: (token: String, index: Int) -> SlideOutcome = { _, _ -> error("unused") },
    ) : SlidesApi {
        // Holds each index whose slide call returned, in call order, showing which slides a run
        // actually requested.
        val asked = mutableListOf<Int>()
        // Keeps the list the controller last sent to timings, and stays null until timings is
        // called.
        var seconds: List<Int>? = null
        override suspend fun plan(session: Session, request: SlidesPlanRequest): SlidesPlanOutcome = script.next(session.idToken)
        override suspend fun list(session: Session): SlidesListOutcome = script.next(session.idToken)
        override suspend fun get(session: Session, deckId: String): SlidesDeckOutcome = script.next(session.idToken)
        // This bypasses Script, so a single lambda can answer any number of slide calls.
        override suspend fun slide(session: Session, deckId: String, index: Int): SlideOutcome =
            slide(session.idToken, index).also { asked += index }
        override suspend fun timings(session: Session, deckId: String, actualSeconds: List<Int>): SlidesAckOutcome {
            seconds = actualSeconds
            return script.next(session.idToken)
        }
        override suspend fun seconds(session: Session, deckId: String, index: Int, seconds: Int): SlidesDeckOutcome = script.next(session.idToken)
        override suspend fun aside(session: Session, deckId: String, index: Int, aside: Boolean): SlidesDeckOutcome = script.next(session.idToken)
        override suspend fun refine(session: Session, deckId: String, scope: DeckScope, instruction: String): SlidesRefineOutcome =
            script.next(session.idToken)
        override suspend fun retime(session: Session, deckId: String, durationMinutes: Int): SlidesRefineOutcome = script.next(session.idToken)
        override suspend fun curriculum(session: Session): SlidesCurriculumOutcome = script.next(session.idToken)
        override suspend fun rename(session: Session, deckId: String, title: String): SlidesAckOutcome = script.next(session.idToken)
        override suspend fun delete(session: Session, deckId: String): SlidesAckOutcome = script.next(session.idToken)
        override suspend fun duplicate(session: Session, deckId: String, title: String?): SlidesDuplicateOutcome = script.next(session.idToken)
        override suspend fun restore(session: Session, deckId: String, versionIndex: Int): SlidesDeckOutcome = script.next(session.idToken)
    }

    /**
     * plan and get start from STALE to fit assertRefreshOnce, which refuses "stale" and replays
     * with "fresh".
     */
    private suspend fun plan(auth: FakeAuth, script: Script) =
        SlidesController(Api(script), auth, auth).plan(STALE, SlidesPlanRequest(grade = 8, chapter = "Light"))
    private suspend fun get(auth: FakeAuth, script: Script) = SlidesController(Api(script), auth, auth).get(STALE, "d1")

    /**
     * Runs generateSlides over the given indices and appends each index reported through onFailed
     * to failed.
     */
    private fun slides(api: Api, auth: FakeAuth, vararg indices: Int, failed: MutableList<Int> = mutableListOf()) = runBlocking {
        SlidesController(api, auth, auth).generateSlides(STALE, "d1", indices.toList(), onFailed = { failed += it })
    }

    @Test fun callsRefreshOnceAndMapTheirOutcomes() {
        assertRefreshOnce(SlidesPlanOutcome.Unauthorized, SlidesPlanOutcome.Ok("d1", deck), SlidesPlanResult.SessionExpired,
            { SlidesPlanResult.Ready("d1", deck, it) }, ::plan)
        assertRefreshOnce(SlidesDeckOutcome.Unauthorized, SlidesDeckOutcome.Ok(deck), SlidesDeckResult.SessionExpired,
            { SlidesDeckResult.Ready(deck, it) }, ::get)
        assertEquals(SlidesPlanResult.Limited("2 a day"), answerWith(SlidesPlanOutcome.Limited("2 a day"), call = ::plan))
        assertEquals(SlidesPlanResult.Blocked("Not for class"), answerWith(SlidesPlanOutcome.Blocked("Not for class"), call = ::plan))
        // A failed get uses LIBRARY_FRIENDLY, not the FRIENDLY text of plan.
        assertEquals(SlidesDeckResult.Error(SlidesController.LIBRARY_FRIENDLY), answerWith(SlidesDeckOutcome.Failure("500"), call = ::get))
        val auth = FakeAuth("fresh")
        // The replay after the refresh failed, yet FRESH is still saved, because the refreshed
        // token got through.
        assertEquals(SlidesPlanResult.Error(SlidesController.FRIENDLY),
            answerWith(SlidesPlanOutcome.Unauthorized, SlidesPlanOutcome.Failure("500"), auth = auth, call = ::plan))
        assertEquals(listOf(FRESH), auth.saved)
    }

    @Test fun timingsAreCleanedAndAnEmptyRunSendsNothing() {
        val api = Api(Script(listOf(SlidesAckOutcome.Ok)))
        val controller = SlidesController(api, FakeAuth(), FakeAuth())
        // An empty run returns TIMINGS_FRIENDLY without calling the port, so the script's single
        // Ok is left for the next call.
        assertEquals(SlidesAckResult.Error(SlidesController.TIMINGS_FRIENDLY), runBlocking { controller.timings(STALE, "d1", emptyList()) })
        // -3 is sent as 0, and since no refresh happened, the result keeps STALE.
        assertEquals(SlidesAckResult.Ok(STALE), runBlocking { controller.timings(STALE, "d1", listOf(-3, 90)) })
        assertEquals(listOf(0, 90), api.seconds)
    }

    @Test fun slidesGetOneQuietRetryAndALimitHaltsTheRun() {
        // Sets how many failures each index gets before it succeeds: slide 4 fails twice, slide 7
        // once.
        val misses = mutableMapOf(4 to 2, 7 to 1)
        val api = Api(slide = { _, i ->
            if ((misses[i] ?: 0) > 0) SlideOutcome.Failure("500").also { misses[i] = misses.getValue(i) - 1 } else SlideOutcome.Ok(slide(i))
        })
        val failed = mutableListOf<Int>()
        // Asked for 4, 1 and 7: slide 7 succeeds on its one quiet retry, slide 4 fails twice and
        // is reported through onFailed and in Done's failed list.
        assertEquals(SlidesBatchResult.Done(listOf(slide(1), slide(7)), listOf(4), STALE), slides(api, FakeAuth(), 4, 1, 7, failed = failed))
        assertEquals(listOf(4), failed)

        // Slide 1 answers Limited and every other slide is Ok.
        val limited = Api(slide = { _, i -> if (i == 1) SlideOutcome.Limited("Daily limit") else SlideOutcome.Ok(slide(i)) })
        // The limit on slide 1 ends the run, which keeps slide 0 and carries the limit message.
        assertEquals(SlidesBatchResult.Limited("Daily limit", listOf(slide(0)), STALE), slides(limited, FakeAuth(), 0, 1, 2, 3))
        // Slides 2 and 3 were never requested after the limit.
        assertEquals(listOf(0, 1), limited.asked)
    }

    @Test fun oneRefreshServesEverySlideAndExpiryStopsTheRun() {
        // Two refresh tokens are on offer, but the run may use only the first.
        val auth = FakeAuth("fresh", "fresher")
        // The stale token is refused and any other token is accepted.
        val api = Api(slide = { token, i -> if (token == "stale") SlideOutcome.Unauthorized else SlideOutcome.Ok(slide(i)) })
        // All four slides come back under FRESH with a single refresh, so the slides after the
        // first reuse the refreshed token.
        assertEquals(SlidesBatchResult.Done(List(4, ::slide), emptyList(), FRESH), slides(api, auth, 0, 1, 2, 3))
        assertEquals(1 to listOf(FRESH), auth.refreshes to auth.saved)

        // Every token is refused, and this FakeAuth has no token to refresh with.
        val refused = Api(slide = { _, _ -> SlideOutcome.Unauthorized })
        assertEquals(SlidesBatchResult.SessionExpired, slides(refused, FakeAuth(), 0, 1, 2, 3))
        // Expiry on the first slide stops the run before slides 1 to 3.
        assertEquals(listOf(0), refused.asked)
    }
}
