/*
 * Runs each slide-builder request through SlidesApi and turns the API outcome into a screen-facing
 * result. Single calls go through attempt, which replays an unauthorized call once with a
 * force-refreshed id token and saves the refreshed session when the replay succeeds. Every result
 * that carries a session hands back the one the call ended with. Batch slide generation follows a
 * separate path: generateSlides launches one coroutine per index under a semaphore, and they all
 * share one TokenLane. Each slide goes through generateOneSlide and attemptSlide, and a limited or
 * expired slide stops the slides that have not yet started.
 */
package com.gardetia.munja.core.slides

import com.gardetia.munja.core.ports.AuthSession
import com.gardetia.munja.core.ports.SessionStore
import com.gardetia.munja.core.ports.SlideOutcome
import com.gardetia.munja.core.ports.SlidesAckOutcome
import com.gardetia.munja.core.ports.SlidesApi
import com.gardetia.munja.core.ports.SlidesCurriculumOutcome
import com.gardetia.munja.core.ports.SlidesDeckOutcome
import com.gardetia.munja.core.ports.SlidesDuplicateOutcome
import com.gardetia.munja.core.ports.SlidesListOutcome
import com.gardetia.munja.core.ports.SlidesPlanOutcome
import com.gardetia.munja.core.ports.SlidesRefineOutcome
import com.gardetia.munja.core.session.Session
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

/**
 * Runs the slide-builder calls through [SlidesApi]: each call that comes back unauthorized is replayed once
 * with a force-refreshed id token, and the outcome is mapped to a screen-facing result.
 */
class SlidesController(
    private val api: SlidesApi,
    private val auth: AuthSession,
    private val store: SessionStore,
) {
    suspend fun curriculum(session: Session): SlidesCurriculumResult {
        // fresh is the input session unless a replay with a refreshed token succeeded; a null from
        // attempt means the token could not be refreshed or the replay was again unauthorized.
        val (outcome, fresh) = attempt(session, SlidesCurriculumOutcome.Unauthorized) { api.curriculum(it) }
            ?: return SlidesCurriculumResult.SessionExpired
        return when (outcome) {
            is SlidesCurriculumOutcome.Ok -> SlidesCurriculumResult.Ready(outcome.grades, fresh)
            is SlidesCurriculumOutcome.Failure -> SlidesCurriculumResult.Error(CURRICULUM_FRIENDLY)
            SlidesCurriculumOutcome.Unauthorized -> SlidesCurriculumResult.SessionExpired
        }
    }

    suspend fun plan(session: Session, request: SlidesPlanRequest): SlidesPlanResult {
        // FRIENDLY, not the server's text, is shown on Failure, while Limited and Blocked pass the
        // server message through.
        val (outcome, fresh) = attempt(session, SlidesPlanOutcome.Unauthorized) { api.plan(it, request) }
            ?: return SlidesPlanResult.SessionExpired
        return when (outcome) {
            is SlidesPlanOutcome.Ok -> SlidesPlanResult.Ready(outcome.deckId, outcome.deck, fresh)
            is SlidesPlanOutcome.Limited -> SlidesPlanResult.Limited(outcome.message)
            is SlidesPlanOutcome.Blocked -> SlidesPlanResult.Blocked(outcome.message)
            is SlidesPlanOutcome.Failure -> SlidesPlanResult.Error(FRIENDLY)
            SlidesPlanOutcome.Unauthorized -> SlidesPlanResult.SessionExpired
        }
    }

    suspend fun refine(
        session: Session,
        deckId: String,
        scope: DeckScope,
        instruction: String,
    ): SlidesRefineResult {
        // Clipping happens before the first call, and the lambda captures the clipped text, so a
        // replay sends exactly the same instruction.
        val clipped = SlidesLimits.clip(instruction, SlidesLimits.MAX_REFINE_INSTRUCTION)
        val (outcome, fresh) = attempt(session, SlidesRefineOutcome.Unauthorized) {
            api.refine(it, deckId, scope, clipped)
        } ?: return SlidesRefineResult.SessionExpired
        // refineResult is shared with retime; only the fallback text on Failure differs.
        return refineResult(outcome, fresh, REFINE_FRIENDLY)
    }

    /** Re-time the whole period to a new total - the snapped duration is what gets sent. */
    suspend fun retime(session: Session, deckId: String, durationMinutes: Int): SlidesRefineResult {
        // Only the snapped value reaches the API; durationMinutes itself is never sent.
        val snapped = SlidesLimits.snapDuration(durationMinutes)
        val (outcome, fresh) = attempt(session, SlidesRefineOutcome.Unauthorized) { api.retime(it, deckId, snapped) }
            ?: return SlidesRefineResult.SessionExpired
        return refineResult(outcome, fresh, RETIME_FRIENDLY)
    }

    /** Sets one slide's seconds, clamped to the block's legal range (or 60..480 without a block). */
    suspend fun setSeconds(
        session: Session,
        deckId: String,
        index: Int,
        seconds: Int,
        block: SlideBlockType? = null,
    ): SlidesDeckResult {
        // With a block the block-specific clampSeconds decides the range; without one, a value
        // above MAX_SLIDE_SECONDS is lowered to MAX_SLIDE_SECONDS and one below MIN_SLIDE_SECONDS
        // is raised to it.
        val clamped = if (block != null) SlidesLimits.clampSeconds(seconds, block) else seconds.coerceIn(SlidesLimits.MIN_SLIDE_SECONDS, SlidesLimits.MAX_SLIDE_SECONDS)
        val (outcome, fresh) = attempt(session, SlidesDeckOutcome.Unauthorized) { api.seconds(it, deckId, index, clamped) }
            ?: return SlidesDeckResult.SessionExpired
        return deckResult(outcome, fresh)
    }

    /** Marks or unmarks one slide as an aside. */
    suspend fun setAside(session: Session, deckId: String, index: Int, aside: Boolean): SlidesDeckResult {
        // The flag is sent as given, with no check of index against the deck.
        val (outcome, fresh) = attempt(session, SlidesDeckOutcome.Unauthorized) { api.aside(it, deckId, index, aside) }
            ?: return SlidesDeckResult.SessionExpired
        return deckResult(outcome, fresh)
    }

    suspend fun list(session: Session): SlidesLibraryResult {
        // On success the library list is returned with the session the call ended with.
        val (outcome, fresh) = attempt(session, SlidesListOutcome.Unauthorized) { api.list(it) }
            ?: return SlidesLibraryResult.SessionExpired
        return when (outcome) {
            is SlidesListOutcome.Ok -> SlidesLibraryResult.Ready(outcome.decks, fresh)
            is SlidesListOutcome.Failure -> SlidesLibraryResult.Error(LIBRARY_FRIENDLY)
            SlidesListOutcome.Unauthorized -> SlidesLibraryResult.SessionExpired
        }
    }

    suspend fun get(session: Session, deckId: String): SlidesDeckResult {
        // Shares deckResult with setSeconds, setAside and restore, so all four report failures
        // with LIBRARY_FRIENDLY.
        val (outcome, fresh) = attempt(session, SlidesDeckOutcome.Unauthorized) { api.get(it, deckId) }
            ?: return SlidesDeckResult.SessionExpired
        return deckResult(outcome, fresh)
    }

    suspend fun restore(session: Session, deckId: String, versionIndex: Int): SlidesDeckResult {
        // versionIndex is passed through unchecked; the API outcome decides whether it is valid.
        val (outcome, fresh) = attempt(session, SlidesDeckOutcome.Unauthorized) {
            api.restore(it, deckId, versionIndex)
        } ?: return SlidesDeckResult.SessionExpired
        return deckResult(outcome, fresh)
    }

    suspend fun rename(session: Session, deckId: String, title: String): SlidesAckResult {
        val (outcome, fresh) = attempt(session, SlidesAckOutcome.Unauthorized) {
            // The title is clipped to MAX_TITLE inside the lambda, so the replay clips it again to
            // the same result.
            api.rename(it, deckId, SlidesLimits.clip(title, SlidesLimits.MAX_TITLE))
        } ?: return SlidesAckResult.SessionExpired
        return ackResult(outcome, fresh)
    }

    suspend fun delete(session: Session, deckId: String): SlidesAckResult {
        // The delete outcome is reduced to an acknowledgement through ackResult.
        val (outcome, fresh) = attempt(session, SlidesAckOutcome.Unauthorized) { api.delete(it, deckId) }
            ?: return SlidesAckResult.SessionExpired
        return ackResult(outcome, fresh)
    }

    suspend fun duplicate(
        session: Session,
        deckId: String,
        title: String? = null,
    ): SlidesDuplicateResult {
        // A null title stays null rather than being clipped, so the API receives no title.
        val clipped = title?.let { SlidesLimits.clip(it, SlidesLimits.MAX_TITLE) }
        val (outcome, fresh) = attempt(session, SlidesDuplicateOutcome.Unauthorized) {
            api.duplicate(it, deckId, clipped)
        } ?: return SlidesDuplicateResult.SessionExpired
        // Limited and Blocked both become a plain Error carrying the server message, so the screen
        // cannot tell them apart.
        return when (outcome) {
            is SlidesDuplicateOutcome.Ok -> SlidesDuplicateResult.Ready(outcome.deckId, fresh)
            is SlidesDuplicateOutcome.Limited -> SlidesDuplicateResult.Error(outcome.message)
            is SlidesDuplicateOutcome.Blocked -> SlidesDuplicateResult.Error(outcome.message)
            is SlidesDuplicateOutcome.Failure -> SlidesDuplicateResult.Error(LIBRARY_FRIENDLY)
            SlidesDuplicateOutcome.Unauthorized -> SlidesDuplicateResult.SessionExpired
        }
    }

    /** Sends a run's measured per-slide seconds, with negative values clamped to zero. */
    suspend fun timings(session: Session, deckId: String, actualSeconds: List<Int>): SlidesAckResult {
        // An empty list returns an error at once, with no network call and no token refresh.
        if (actualSeconds.isEmpty()) return SlidesAckResult.Error(TIMINGS_FRIENDLY)
        // For example, [30, -5, 12] is sent as [30, 0, 12]; the list length and order are kept.
        val clean = actualSeconds.map { it.coerceAtLeast(0) }
        val (outcome, fresh) = attempt(session, SlidesAckOutcome.Unauthorized) {
            api.timings(it, deckId, clean)
        } ?: return SlidesAckResult.SessionExpired
        return ackResult(outcome, fresh)
    }

    /**
     * Generates the [indices] slides in parallel, at most [SLIDE_PARALLELISM] at a time.
     * [onFailed] fires when a slide still fails after its one retry; slides never attempted count as failed.
     */
    suspend fun generateSlides(
        session: Session,
        deckId: String,
        indices: List<Int>,
        onSlide: (Slide) -> Unit = {},
        onFailed: (Int) -> Unit = {},
    ): SlidesBatchResult {
        // No lane is created and no call is made, so the input session comes back unchanged.
        if (indices.isEmpty()) return SlidesBatchResult.Done(emptyList(), emptyList(), session)
        // Every slide coroutine reads and refreshes its token through this one lane object.
        val lane = TokenLane(session, auth, store)
        // Keyed by slide index, so a repeated index in indices overwrites its earlier entry.
        val results = LinkedHashMap<Int, SlideAttempt>()
        // The mutex guards results and halted writes, and it also ensures onSlide and onFailed
        // never run concurrently.
        val mutex = Mutex()
        var halted = false
        coroutineScope {
            // At most SLIDE_PARALLELISM permits exist, so no more than that many slides are
            // requested at once.
            val semaphore = Semaphore(SLIDE_PARALLELISM)
            indices.map { index ->
                launch {
                    semaphore.withPermit {
                        // Once a slide is limited or the session expired, the remaining slides are skipped.
                        if (halted) return@withPermit
                        // The network work runs outside the mutex, so only bookkeeping is
                        // serialized.
                        val attemptResult = generateOneSlide(lane, deckId, index)
                        mutex.withLock {
                            results[index] = attemptResult
                            when (attemptResult) {
                                is SlideAttempt.Ok -> onSlide(attemptResult.slide)
                                // onFailed fires only after generateOneSlide's retry has also
                                // failed.
                                SlideAttempt.Failed -> onFailed(index)
                                is SlideAttempt.Limited -> halted = true
                                SlideAttempt.Expired -> halted = true
                            }
                        }
                    }
                }
            }.forEach { it.join() }
        }
        val values = results.values
        // Expiry takes precedence: even with some Ok slides, the whole batch reports
        // SessionExpired.
        if (values.any { it == SlideAttempt.Expired }) return SlidesBatchResult.SessionExpired
        // Slides are reordered by their own index, not by completion order or the order of
        // indices.
        val oks = values.filterIsInstance<SlideAttempt.Ok>().map { it.slide }.sortedBy { it.index }
        // Read after every coroutine has finished, so it reflects any refresh a slide performed
        // during the batch.
        val lastSession = lane.current()
        // The first Limited entry in insertion order wins; a Limited result carries the finished
        // slides but no failed list.
        values.filterIsInstance<SlideAttempt.Limited>().firstOrNull()?.let {
            return SlidesBatchResult.Limited(it.message, oks, lastSession)
        }
        // For example, indices [4, 1, 7] with 4 Ok, 1 Failed and 7 skipped gives {1} + [7],
        // reported as [1, 7].
        val failed = results.filterValues { it == SlideAttempt.Failed }.keys +
            indices.filter { it !in results.keys }
        return SlidesBatchResult.Done(oks, failed.distinct().sorted(), lastSession)
    }

    /** One slide with a single retry when it fails; a limited or expired result is not retried. */
    internal suspend fun generateOneSlide(lane: TokenLane, deckId: String, index: Int): SlideAttempt {
        // An unauthorized first response is handled inside attemptSlide, so one slide can reach
        // api.slide up to four times.
        val first = attemptSlide(lane, deckId, index)
        return when (first) {
            // The retry result is returned as is, so a retry can still end in Limited or Expired.
            SlideAttempt.Failed -> attemptSlide(lane, deckId, index)
            else -> first
        }
    }

    private suspend fun attemptSlide(lane: TokenLane, deckId: String, index: Int): SlideAttempt {
        // The current token is captured so refresh can be told which token was rejected.
        val current = lane.current()
        return when (val outcome = api.slide(current, deckId, index)) {
            is SlideOutcome.Ok -> SlideAttempt.Ok(outcome.slide)
            is SlideOutcome.Limited -> SlideAttempt.Limited(outcome.message)
            is SlideOutcome.Blocked -> SlideAttempt.Limited(outcome.message)
            is SlideOutcome.Failure -> SlideAttempt.Failed
            SlideOutcome.Unauthorized -> {
                // If the lane cannot supply a new token, the slide reports Expired, which halts
                // the batch.
                val fresh = lane.refresh(current) ?: return SlideAttempt.Expired
                when (val retry = api.slide(fresh, deckId, index)) {
                    is SlideOutcome.Ok -> {
                        // persist runs only after the refreshed token got a non-unauthorized
                        // answer.
                        lane.persist()
                        SlideAttempt.Ok(retry.slide)
                    }

                    is SlideOutcome.Limited -> { lane.persist(); SlideAttempt.Limited(retry.message) }
                    is SlideOutcome.Blocked -> { lane.persist(); SlideAttempt.Limited(retry.message) }
                    is SlideOutcome.Failure -> { lane.persist(); SlideAttempt.Failed }
                    // A second rejection skips persist and reports Expired.
                    SlideOutcome.Unauthorized -> SlideAttempt.Expired
                }
            }
        }
    }

    /**
     * Runs [call] with [session]; if it returns [unauthorized], force-refreshes the id token once and replays.
     * A failed refresh or a replay that is again unauthorized yields null; a successful replay saves the
     * refreshed session.
     */
    private suspend fun <T> attempt(
        session: Session,
        unauthorized: T,
        call: suspend (Session) -> T,
    ): Pair<T, Session>? {
        // The first attempt always uses the caller's session unchanged.
        val first = call(session)
        // Outcomes are compared by equality with the single unauthorized value, so any other
        // outcome, including a failure, returns without a refresh.
        if (first != unauthorized) return first to session
        // forceRefresh is true, so the token is refreshed even if the cached one looks valid; a
        // null token ends the call without a replay.
        val idToken = auth.freshIdToken(forceRefresh = true) ?: return null
        // Only idToken changes; every other session field is copied from the input.
        val refreshed = session.copy(idToken = idToken)
        val second = call(refreshed)
        // A second rejection is reported as null rather than as the unauthorized outcome, so
        // callers map it to SessionExpired.
        if (second == unauthorized) return null
        // The session is saved before returning, even when the replay's outcome is a failure,
        // since the token was accepted.
        store.save(refreshed)
        return second to refreshed
    }

    /**
     * Only this mapping keeps Limited and Blocked apart; the deck, duplicate and ack mappings
     * merge them into Error.
     */
    private fun refineResult(outcome: SlidesRefineOutcome, session: Session, friendly: String): SlidesRefineResult =
        when (outcome) {
            is SlidesRefineOutcome.Ok ->
                SlidesRefineResult.Ready(outcome.deck, outcome.version, outcome.message, session)
            is SlidesRefineOutcome.Limited -> SlidesRefineResult.Limited(outcome.message)
            is SlidesRefineOutcome.Blocked -> SlidesRefineResult.Blocked(outcome.message)
            is SlidesRefineOutcome.Failure -> SlidesRefineResult.Error(friendly)
            SlidesRefineOutcome.Unauthorized -> SlidesRefineResult.SessionExpired
        }

    /**
     * A Limited deck outcome is shown as a plain Error with the server's message.
     */
    private fun deckResult(outcome: SlidesDeckOutcome, session: Session): SlidesDeckResult = when (outcome) {
        is SlidesDeckOutcome.Ok -> SlidesDeckResult.Ready(outcome.deck, session)
        is SlidesDeckOutcome.Limited -> SlidesDeckResult.Error(outcome.message)
        is SlidesDeckOutcome.Failure -> SlidesDeckResult.Error(LIBRARY_FRIENDLY)
        SlidesDeckOutcome.Unauthorized -> SlidesDeckResult.SessionExpired
    }

    private fun ackResult(outcome: SlidesAckOutcome, session: Session): SlidesAckResult = when (outcome) {
        // Ok carries no payload, so only the session is passed on.
        SlidesAckOutcome.Ok -> SlidesAckResult.Ok(session)
        is SlidesAckOutcome.Limited -> SlidesAckResult.Error(outcome.message)
        is SlidesAckOutcome.Blocked -> SlidesAckResult.Error(outcome.message)
        is SlidesAckOutcome.Failure -> SlidesAckResult.Error(LIBRARY_FRIENDLY)
        SlidesAckOutcome.Unauthorized -> SlidesAckResult.SessionExpired
    }

    /**
     * The message constants are the fallback texts shown when the API reports Failure, plus the
     * text shown for an empty timings list.
     */
    companion object {
        const val CURRICULUM_FRIENDLY = "Couldn't load the chapter list right now."
        const val FRIENDLY = "Couldn't plan this period just now - give it another go."
        const val REFINE_FRIENDLY = "Couldn't make that change - try asking once more."
        const val RETIME_FRIENDLY = "Couldn't re-time the period just now - try once more."
        const val LIBRARY_FRIENDLY = "Couldn't reach your periods right now."
        const val TIMINGS_FRIENDLY = "Nothing to save from this period."
        /**
         * The permit count for the Semaphore in generateSlides.
         */
        const val SLIDE_PARALLELISM = 3
    }
}
