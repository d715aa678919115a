/*
 * Tests NotesController against a NotesApi fake covering planning, renaming and the multi-page
 * generatePages run. Most port methods answer from a shared Script keyed by the session's token.
 * Page answers instead come from a lambda given the token and the page index, and the fake records
 * each asked index and the last rename title. One FakeAuth fills both auth parameters and records
 * refreshes and saved sessions. Unlike chat and mind maps, a failed replay here still saves the
 * refreshed session. A page run refreshes at most once for all its pages, retries a failed page
 * once without reporting it, and stops when the session expires.
 */
package com.gardetia.munja.core.notes

import com.gardetia.munja.core.ports.FRESH
import com.gardetia.munja.core.ports.FakeAuth
import com.gardetia.munja.core.ports.NotesAckOutcome
import com.gardetia.munja.core.ports.NotesApi
import com.gardetia.munja.core.ports.NotesCurriculumOutcome
import com.gardetia.munja.core.ports.NotesDuplicateOutcome
import com.gardetia.munja.core.ports.NotesListOutcome
import com.gardetia.munja.core.ports.NotesPageOutcome
import com.gardetia.munja.core.ports.NotesPlanOutcome
import com.gardetia.munja.core.ports.NotesRefineOutcome
import com.gardetia.munja.core.ports.NotesSetOutcome
import com.gardetia.munja.core.ports.STALE
import com.gardetia.munja.core.ports.Script
import com.gardetia.munja.core.ports.answerWith
import com.gardetia.munja.core.ports.assertRefreshOnce
import com.gardetia.munja.core.session.Session
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class NotesControllerTest {
    /**
     * Builds page i with the title "Page i" and no blocks, so expected results can be written as
     * page(i).
     */
    private fun page(i: Int) = NotePage(i, "Kicker", "Page $i", emptyList())
    private val plan = NotePlan("Light", grade = 8, language = NoteLanguage.English, style = NoteStyle.Colourful,
        pageCount = 2, pages = emptyList())

    /** Fake notes port: scripted answers, except pages, which [page] answers by token and index. */
    private class Api(
        val script: Script = Script(),
        val page: (token: String, index: Int) -> NotesPageOutcome = { _, _ -> error("unused") },
    ) : NotesApi {
        // Records every requested page index in call order, retries included.
        val asked = mutableListOf<Int>()
        // Holds the title exactly as the controller passed it to rename, after any trimming or
        // clipping.
        var title: String? = null
        override suspend fun plan(session: Session, request: NotesPlanRequest): NotesPlanOutcome = script.next(session.idToken)
        override suspend fun list(session: Session): NotesListOutcome = script.next(session.idToken)
        override suspend fun get(session: Session, noteId: String): NotesSetOutcome = script.next(session.idToken)
        override suspend fun page(session: Session, noteId: String, pageIndex: Int): NotesPageOutcome =
            page(session.idToken, pageIndex).also { asked += pageIndex }
        override suspend fun curriculum(session: Session): NotesCurriculumOutcome = script.next(session.idToken)
        override suspend fun refine(session: Session, noteId: String, scope: RefineScope, instruction: String): NotesRefineOutcome =
            script.next(session.idToken)
        override suspend fun duplicate(session: Session, noteId: String, title: String?): NotesDuplicateOutcome = script.next(session.idToken)
        override suspend fun rename(session: Session, noteId: String, title: String): NotesAckOutcome {
            this.title = title
            return script.next(session.idToken)
        }
        override suspend fun delete(session: Session, noteId: String): NotesAckOutcome = script.next(session.idToken)
        override suspend fun restore(session: Session, noteId: String, versionIndex: Int): NotesSetOutcome = script.next(session.idToken)
    }

    /**
     * Plans grade 8, chapter "Light", starting from STALE.
     */
    private suspend fun plan(auth: FakeAuth, script: Script) =
        NotesController(Api(script), auth, auth).plan(STALE, NotesPlanRequest(grade = 8, chapter = "Light"))

    /**
     * Runs generatePages for note "n1" over the indices in the given order and blocks until it
     * finishes. Every index the controller reports through onFailed is appended to failed.
     */
    private fun pages(api: Api, auth: FakeAuth, vararg indices: Int, failed: MutableList<Int> = mutableListOf()) = runBlocking {
        NotesController(api, auth, auth).generatePages(STALE, "n1", indices.toList(), onFailed = { failed += it })
    }

    @Test fun callsRefreshOnceAndMapTheirOutcomes() {
        assertRefreshOnce(NotesPlanOutcome.Unauthorized, NotesPlanOutcome.Ok("n1", plan, null), NotesPlanResult.SessionExpired,
            { NotesPlanResult.Ready("n1", plan, null, it) }, ::plan)
        assertEquals(NotesPlanResult.Limited("3 sets a day"), answerWith(NotesPlanOutcome.Limited("3 sets a day"), call = ::plan))
        assertEquals(NotesPlanResult.Blocked("Not for notes"), answerWith(NotesPlanOutcome.Blocked("Not for notes"), call = ::plan))
        // A replay that got past the token check keeps the refreshed session, even when it failed.
        val auth = FakeAuth("fresh")
        assertEquals(NotesPlanResult.Error(NotesController.FRIENDLY),
            answerWith(NotesPlanOutcome.Unauthorized, NotesPlanOutcome.Failure("500"), auth = auth, call = ::plan))
        // Exactly one session, FRESH, was saved, even though the replay ended in Failure.
        assertEquals(listOf(FRESH), auth.saved)

        val api = Api(Script(listOf(NotesAckOutcome.Ok)))
        // The title is two spaces plus 70 "t" characters. The result carries STALE because no
        // refresh was needed.
        val renamed = runBlocking { NotesController(api, auth, auth).rename(STALE, "n1", "  " + "t".repeat(70)) }
        assertEquals(NotesAckResult.Ok(STALE), renamed)
        // The port received the title trimmed of its leading spaces and clipped to 64 characters.
        assertEquals("t".repeat(64), api.title)
    }

    @Test fun pagesGetOneQuietRetryAndFailuresComeBackForRetry() {
        // Counts the misses left before each page succeeds: page 1 fails once and page 2 fails
        // twice.
        val misses = mutableMapOf(1 to 1, 2 to 2)
        val api = Api(page = { _, i ->
            if ((misses[i] ?: 0) > 0) NotesPageOutcome.Failure("500").also { misses[i] = misses.getValue(i) - 1 }
            else NotesPageOutcome.Ok(page(i))
        })
        val failed = mutableListOf<Int>()
        // Pages are asked in the order 2, 0, 1. Page 2 also fails its one retry, so its index ends
        // up in the failed list, while page 1 recovers on its retry. The session stays STALE
        // because nothing was refused.
        assertEquals(NotesPagesResult.Done(listOf(page(0), page(1)), listOf(2), STALE), pages(api, FakeAuth(), 2, 0, 1, failed = failed))
        // Only page 2 was reported through onFailed, and page 1's first miss stayed silent.
        assertEquals(listOf(2), failed)

        // Page 1 is blocked, yet pages 0 and 2 still arrive. The run returns Limited with the
        // block message and the pages it got.
        val limited = Api(page = { _, i -> if (i == 1) NotesPageOutcome.Blocked("Daily limit") else NotesPageOutcome.Ok(page(i)) })
        assertEquals(NotesPagesResult.Limited("Daily limit", listOf(page(0), page(2)), STALE), pages(limited, FakeAuth(), 0, 1, 2))
    }

    @Test fun oneRefreshServesEveryPageAndExpiryStopsTheRun() {
        // Two refresh tokens are available, but refreshes equal to 1 below shows only the first is
        // used.
        val auth = FakeAuth("fresh", "fresher")
        // Pages are refused only when asked with the token "stale".
        val api = Api(page = { token, i -> if (token == "stale") NotesPageOutcome.Unauthorized else NotesPageOutcome.Ok(page(i)) })
        // All three pages arrive and the result carries FRESH. With one refresh in total, pages
        // after the first reuse the refreshed session.
        assertEquals(NotesPagesResult.Done(List(3, ::page), emptyList(), FRESH), pages(api, auth, 0, 1, 2))
        assertEquals(1, auth.refreshes)
        assertEquals(listOf(FRESH), auth.saved)

        val refused = Api(page = { _, _ -> NotesPageOutcome.Unauthorized })
        // Every page is refused. The run returns SessionExpired, and asked shows that only page 0
        // was ever requested.
        assertEquals(NotesPagesResult.SessionExpired, pages(refused, FakeAuth(), 0, 1, 2, 3))
        assertEquals(listOf(0), refused.asked)
    }
}
