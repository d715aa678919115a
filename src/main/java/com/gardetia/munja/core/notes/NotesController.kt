package com.gardetia.munja.core.notes

import com.gardetia.munja.core.ports.AuthSession
import com.gardetia.munja.core.ports.NotesAckOutcome
import com.gardetia.munja.core.ports.NotesApi
import com.gardetia.munja.core.ports.NotesCurriculumOutcome
import com.gardetia.munja.core.ports.NotesDuplicateOutcome
import com.gardetia.munja.core.ports.NotesListOutcome
import com.gardetia.munja.core.ports.NotesPageOutcome
import com.gardetia.munja.core.ports.NotesPlanOutcome
import com.gardetia.munja.core.ports.NotesRefineOutcome
import com.gardetia.munja.core.ports.NotesSetOutcome
import com.gardetia.munja.core.ports.SessionStore
import com.gardetia.munja.core.session.Session
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

/**
 * Drives the notes flows: load the curriculum, plan a set, write its pages, refine, and browse
 * the library.
 *
 * On a 401 the token is force-refreshed and the call retried once, with the session store kept in
 * step; only a 401 after the refresh means the session is expired, and that is reported back to
 * the caller, which decides what to show.
 */
class NotesController(
    private val api: NotesApi,
    private val auth: AuthSession,
    private val store: SessionStore,
) {
    suspend fun curriculum(session: Session): NotesCurriculumResult {
        val (outcome, fresh) = attempt(session, NotesCurriculumOutcome.Unauthorized) { api.curriculum(it) }
            ?: return NotesCurriculumResult.SessionExpired
        return when (outcome) {
            is NotesCurriculumOutcome.Ok -> NotesCurriculumResult.Ready(outcome.grades, fresh)
            is NotesCurriculumOutcome.Failure -> NotesCurriculumResult.Error(CURRICULUM_FRIENDLY)
            // attempt never returns an Unauthorized outcome, so this branch only keeps the when
            // exhaustive.
            NotesCurriculumOutcome.Unauthorized -> NotesCurriculumResult.SessionExpired
        }
    }

    suspend fun plan(session: Session, request: NotesPlanRequest): NotesPlanResult {
        val (outcome, fresh) = attempt(session, NotesPlanOutcome.Unauthorized) { api.plan(it, request) }
            ?: return NotesPlanResult.SessionExpired
        return when (outcome) {
            is NotesPlanOutcome.Ok -> NotesPlanResult.Ready(outcome.noteId, outcome.plan, outcome.readBack, fresh)
            is NotesPlanOutcome.Limited -> NotesPlanResult.Limited(outcome.message)
            is NotesPlanOutcome.Blocked -> NotesPlanResult.Blocked(outcome.message)
            is NotesPlanOutcome.Failure -> NotesPlanResult.Error(FRIENDLY)
            NotesPlanOutcome.Unauthorized -> NotesPlanResult.SessionExpired
        }
    }

    suspend fun refine(session: Session, noteId: String, scope: RefineScope, instruction: String): NotesRefineResult {
        // The instruction is cut to 200 before sending. A blank instruction is still sent after
        // clipping.
        val clipped = NotesLimits.clip(instruction, NotesLimits.MAX_INSTRUCTION)
        val (outcome, fresh) = attempt(session, NotesRefineOutcome.Unauthorized) {
            api.refine(it, noteId, scope, clipped)
        } ?: return NotesRefineResult.SessionExpired
        return when (outcome) {
            is NotesRefineOutcome.Ok -> NotesRefineResult.Ready(outcome.pages, outcome.version, outcome.message, fresh)
            is NotesRefineOutcome.Limited -> NotesRefineResult.Limited(outcome.message)
            is NotesRefineOutcome.Blocked -> NotesRefineResult.Blocked(outcome.message)
            is NotesRefineOutcome.Failure -> NotesRefineResult.Error(REFINE_FRIENDLY)
            NotesRefineOutcome.Unauthorized -> NotesRefineResult.SessionExpired
        }
    }

    suspend fun list(session: Session): NotesLibraryResult {
        val (outcome, fresh) = attempt(session, NotesListOutcome.Unauthorized) { api.list(it) }
            ?: return NotesLibraryResult.SessionExpired
        return when (outcome) {
            is NotesListOutcome.Ok -> NotesLibraryResult.Ready(outcome.sets, fresh)
            is NotesListOutcome.Failure -> NotesLibraryResult.Error(LIBRARY_FRIENDLY)
            NotesListOutcome.Unauthorized -> NotesLibraryResult.SessionExpired
        }
    }

    suspend fun get(session: Session, noteId: String): NotesSetResult =
        setResult(attempt(session, NotesSetOutcome.Unauthorized) { api.get(it, noteId) })

    suspend fun restore(session: Session, noteId: String, versionIndex: Int): NotesSetResult =
        setResult(attempt(session, NotesSetOutcome.Unauthorized) { api.restore(it, noteId, versionIndex) })

    /**
     * Titles are clipped to 64, the same limit duplicate uses.
     */
    suspend fun rename(session: Session, noteId: String, title: String): NotesAckResult =
        ackResult(attempt(session, NotesAckOutcome.Unauthorized) { api.rename(it, noteId, NotesLimits.clip(title, NotesLimits.MAX_TITLE)) })

    suspend fun delete(session: Session, noteId: String): NotesAckResult =
        ackResult(attempt(session, NotesAckOutcome.Unauthorized) { api.delete(it, noteId) })

    suspend fun duplicate(session: Session, noteId: String, title: String? = null): NotesDuplicateResult {
        // A null title stays null and is passed through to the api unclipped.
        val clipped = title?.let { NotesLimits.clip(it, NotesLimits.MAX_TITLE) }
        val (outcome, fresh) = attempt(session, NotesDuplicateOutcome.Unauthorized) {
            api.duplicate(it, noteId, clipped)
        } ?: return NotesDuplicateResult.SessionExpired
        return when (outcome) {
            is NotesDuplicateOutcome.Ok -> NotesDuplicateResult.Ready(outcome.noteId, fresh)
            is NotesDuplicateOutcome.Limited -> NotesDuplicateResult.Error(outcome.message)
            is NotesDuplicateOutcome.Blocked -> NotesDuplicateResult.Error(outcome.message)
            is NotesDuplicateOutcome.Failure -> NotesDuplicateResult.Error(LIBRARY_FRIENDLY)
            NotesDuplicateOutcome.Unauthorized -> NotesDuplicateResult.SessionExpired
        }
    }

    /**
     * Writes the set's pages at `indices`, never more than [PAGE_PARALLELISM] in flight.
     *
     * Each page is handed to [onPage] the moment it lands, so the screen fills in progressively,
     * and a page that failed is reported to [onFailed]. Each page gets one quiet retry; indices
     * that still failed, or were never reached, come back in the result so they can be retried.
     */
    suspend fun generatePages(
        session: Session,
        noteId: String,
        indices: List<Int>,
        onPage: (NotePage) -> Unit = {},
        onFailed: (Int) -> Unit = {},
    ): NotesPagesResult {
        // With no indices, no lane is created and the given session is returned unchanged.
        if (indices.isEmpty()) return NotesPagesResult.Done(emptyList(), emptyList(), session)
        // One lane is shared by all pages of this run, so a refresh done for one page serves the
        // rest.
        val lane = TokenLane(session, auth, store)
        val results = LinkedHashMap<Int, PageAttempt>()
        val mutex = Mutex()
        var expired = false
        coroutineScope {
            val gate = Semaphore(PAGE_PARALLELISM)
            indices.forEach { index ->
                launch {
                    gate.withPermit {
                        // This is checked only after a permit is taken. Once one page reports an
                        // expired session, queued pages skip their calls and never enter results.
                        if (expired) return@launch
                        val result = generateOnePage(lane, noteId, index)
                        // Page coroutines may finish concurrently, so the map and the expired flag
                        // are only touched under this lock.
                        mutex.withLock {
                            results[index] = result
                            if (result == PageAttempt.Expired) expired = true
                        }
                        when (result) {
                            is PageAttempt.Ok -> onPage(result.page)
                            PageAttempt.Failed -> onFailed(index)
                            else -> {}
                        }
                    }
                }
            }
        }
        // An expired session takes precedence over any limit message or finished pages, and
        // nothing is returned in that case.
        if (results.values.any { it == PageAttempt.Expired }) return NotesPagesResult.SessionExpired
        val pages = results.values.filterIsInstance<PageAttempt.Ok>().map { it.page }
            .sortedWith(PageIndexComparator())
        // This may differ from the session passed in if any page refreshed the token through the
        // lane.
        val current = lane.current()
        // Only the first limited page is reported, in the order results were recorded. The pages
        // that did land are still handed back with it.
        results.values.filterIsInstance<PageAttempt.Limited>().firstOrNull()?.let {
            return NotesPagesResult.Limited(it.message, pages, current)
        }
        // Pages missing from the map the coroutine never reached: treat as failed for retry.
        val failed = (results.filterValues { it == PageAttempt.Failed }.keys + indices.filter { it !in results.keys }).distinct().sorted()
        return NotesPagesResult.Done(pages, failed, current)
    }

    /** Generate one page; if it fails, retry once. */
    internal suspend fun generateOnePage(lane: TokenLane, noteId: String, index: Int): PageAttempt {
        val first = attemptPage(lane, noteId, index)
        // Only a plain failure is retried. Limited and expired outcomes return at once. With the
        // 401 retry inside each attempt, one page can make up to four calls.
        return if (first == PageAttempt.Failed) attemptPage(lane, noteId, index) else first
    }

    /**
     * One page attempt. On a 401 the session is refreshed through the shared [TokenLane] and the
     * page retried once.
     */
    private suspend fun attemptPage(lane: TokenLane, noteId: String, index: Int): PageAttempt {
        // The session is re-read on every attempt, so a token already refreshed by another page is
        // used instead of the stale one.
        val session = lane.current()
        return when (val outcome = api.page(session, noteId, index)) {
            is NotesPageOutcome.Ok -> PageAttempt.Ok(outcome.page)
            is NotesPageOutcome.Limited -> PageAttempt.Limited(outcome.message)
            // A blocked page surfaces its message the same way as a limited one.
            is NotesPageOutcome.Blocked -> PageAttempt.Limited(outcome.message)
            is NotesPageOutcome.Failure -> PageAttempt.Failed
            NotesPageOutcome.Unauthorized -> {
                // The refresh goes through the shared lane so concurrent pages hitting 401
                // coordinate on one session. If it yields nothing, the page counts as expired.
                val refreshed = lane.refresh(session) ?: return PageAttempt.Expired
                // Persist the refreshed session whatever the retry returns, unless it is another 401.
                when (val retried = api.page(refreshed, noteId, index)) {
                    is NotesPageOutcome.Ok -> {
                        // The session is persisted only after the refreshed token produced a
                        // non-401 response.
                        lane.persist()
                        PageAttempt.Ok(retried.page)
                    }
                    is NotesPageOutcome.Limited -> {
                        lane.persist()
                        PageAttempt.Limited(retried.message)
                    }
                    is NotesPageOutcome.Blocked -> {
                        lane.persist()
                        PageAttempt.Limited(retried.message)
                    }
                    is NotesPageOutcome.Failure -> {
                        lane.persist()
                        PageAttempt.Failed
                    }
                    // A second 401 is not persisted and is treated as an expired session.
                    NotesPageOutcome.Unauthorized -> PageAttempt.Expired
                }
            }
        }
    }

    /**
     * Run a call; on a 401, force-refresh the token, retry once, and persist the new session.
     * Returns the outcome with the session to carry forward, or null when even the refresh could
     * not recover the session. A repeated 401 after the refresh is treated as an expired session
     * too, so this can never loop.
     */
    private suspend fun <T> attempt(session: Session, unauthorized: T, call: suspend (Session) -> T): Pair<T, Session>? {
        val outcome = call(session)
        // The 401 is detected by equality with the caller's unauthorized value, so every call site
        // passes its own outcome type's Unauthorized.
        if (outcome != unauthorized) return outcome to session
        // A null fresh token ends the attempt with null, which every caller maps to
        // SessionExpired.
        val freshToken = auth.freshIdToken(forceRefresh = true) ?: return null
        val rotated = session.copy(idToken = freshToken)
        val result = call(rotated)
        // The rotated session is not saved here, so a token that still gets 401 is never stored.
        if (result == unauthorized) return null
        // The rotated session is saved whatever the non-401 result was, including failures and
        // limits.
        store.save(rotated)
        return result to rotated
    }

    private fun setResult(pair: Pair<NotesSetOutcome, Session>?): NotesSetResult {
        // A null pair means the session could not be recovered.
        val (outcome, session) = pair ?: return NotesSetResult.SessionExpired
        return when (outcome) {
            is NotesSetOutcome.Ok -> NotesSetResult.Ready(outcome.set, session)
            is NotesSetOutcome.Limited -> NotesSetResult.Error(outcome.message)
            is NotesSetOutcome.Failure -> NotesSetResult.Error(LIBRARY_FRIENDLY)
            NotesSetOutcome.Unauthorized -> NotesSetResult.SessionExpired
        }
    }

    private fun ackResult(pair: Pair<NotesAckOutcome, Session>?): NotesAckResult {
        val (outcome, session) = pair ?: return NotesAckResult.SessionExpired
        return when (outcome) {
            // A successful ack carries forward the session in use, which may be the rotated one.
            NotesAckOutcome.Ok -> NotesAckResult.Ok(session)
            is NotesAckOutcome.Limited -> NotesAckResult.Error(outcome.message)
            is NotesAckOutcome.Blocked -> NotesAckResult.Error(outcome.message)
            is NotesAckOutcome.Failure -> NotesAckResult.Error(LIBRARY_FRIENDLY)
            NotesAckOutcome.Unauthorized -> NotesAckResult.SessionExpired
        }
    }

    /**
     * These friendly messages replace raw failure details, while limit and block messages come
     * from the server.
     */
    companion object {
        const val FRIENDLY = "Couldn't build these notes just now - give it another go."
        const val REFINE_FRIENDLY = "Couldn't make that change - try asking once more."
        const val CURRICULUM_FRIENDLY = "Couldn't load the chapter list right now."
        const val LIBRARY_FRIENDLY = "Couldn't reach your library right now."

        /** Small bounded parallelism for page generation. */
        const val PAGE_PARALLELISM = 2
    }
}
