package com.gardetia.munja.ui.slides

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gardetia.munja.core.notes.NotePage
import com.gardetia.munja.core.notes.NotePhoto
import com.gardetia.munja.core.notes.NotesController
import com.gardetia.munja.core.notes.NotesLibraryResult
import com.gardetia.munja.core.notes.SavedNoteSet
import com.gardetia.munja.core.ports.NotesCache
import com.gardetia.munja.core.ports.SlidesCache
import com.gardetia.munja.core.session.Session
import com.gardetia.munja.core.slides.DeckSource
import com.gardetia.munja.core.slides.DeckSummary
import com.gardetia.munja.core.slides.DeckVersion
import com.gardetia.munja.core.slides.LessonShape
import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.core.slides.SlideLanguage
import com.gardetia.munja.core.slides.SlidesAckResult
import com.gardetia.munja.core.slides.SlidesBatchResult
import com.gardetia.munja.core.slides.SlidesController
import com.gardetia.munja.core.slides.SlidesCurriculumResult
import com.gardetia.munja.core.slides.SlidesDeckResult
import com.gardetia.munja.core.slides.SlidesDuplicateResult
import com.gardetia.munja.core.slides.SlidesEvent
import com.gardetia.munja.core.slides.SlidesLibraryResult
import com.gardetia.munja.core.slides.SlidesLimits
import com.gardetia.munja.core.slides.SlidesPlanRequest
import com.gardetia.munja.core.slides.SlidesPlanResult
import com.gardetia.munja.core.slides.SlidesReducer
import com.gardetia.munja.core.slides.SlidesRefineResult
import com.gardetia.munja.core.slides.SlidesState
import com.gardetia.munja.core.slides.SlidesStatus
import com.gardetia.munja.core.slides.changedSince
import com.gardetia.munja.ui.notes.PhotoMath
import com.gardetia.munja.ui.notes.PhotoShot
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drives the slides screens: every event goes through [SlidesReducer], the work
 * against the server through [SlidesController]. Generation streams slide by slide.
 */
class SlidesViewModel(
    private val controller: SlidesController,
    private val cache: SlidesCache,
    session: Session,
    /** Saved notes for the note covers; null when notes aren't available. */
    private val notes: NotesController? = null,
    private val notesCache: NotesCache? = null,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val onExpired: () -> Unit,
) : ViewModel() {

    /** The live session, replaced by every result that carries a fresh one. */
    private var session: Session = session

    private val _state = MutableStateFlow(SlidesState())
    val state: StateFlow<SlidesState> = _state

    private val _working = MutableStateFlow(false)
    val working: StateFlow<Boolean> = _working

    /** The desk's photo shots (at most 10), kept in memory only. */
    private val _shots = MutableStateFlow<List<PhotoShot>>(emptyList())
    val shots: StateFlow<List<PhotoShot>> = _shots

    /** The first page of each of the newest saved note sets, by set id. */
    private val _noteCovers = MutableStateFlow<Map<String, NotePage>>(emptyMap())
    val noteCovers: StateFlow<Map<String, NotePage>> = _noteCovers

    /** The cached decks of the last library load, by id, for the covers in My decks. */
    private val _covers = MutableStateFlow<Map<String, SlideDeck>>(emptyMap())
    val covers: StateFlow<Map<String, SlideDeck>> = _covers

    /** A short one-off message for the screen. */
    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice

    /** The one undoable version behind the open deck. Cleared once used. */
    private val _undoable = MutableStateFlow<DeckVersion?>(null)
    val undoable: StateFlow<DeckVersion?> = _undoable

    private var genJob: Job? = null
    private var refineJob: Job? = null
    private var runToken = 0

    init {
        // Curriculum for the source picker, the libraries for My decks and the note covers.
        viewModelScope.launch { loadCurriculum() }
        viewModelScope.launch { refreshLibrary() }
        viewModelScope.launch { refreshNoteLibrary() }
    }

    val teacherId: String get() = session.studentId

    // ── draft input ────────────────────────────────────────────────────

    fun onSourceChanged(source: DeckSource) = send(SlidesEvent.SourceChanged(source))
    fun onSlotPicked(grade: Int?, subject: String?, chapter: String?) =
        send(SlidesEvent.SlotPicked(grade, subject, chapter))
    fun onTopicChanged(text: String) = send(SlidesEvent.TopicChanged(text))
    fun onFreeTextChanged(text: String) = send(SlidesEvent.FreeTextChanged(text))
    fun onLanguageChanged(language: SlideLanguage) = send(SlidesEvent.LanguageChanged(language))
    fun onShapeChanged(shape: LessonShape) = send(SlidesEvent.ShapeChanged(shape))
    fun onDurationChanged(minutes: Int) = send(SlidesEvent.DurationChanged(minutes))

    /** Tap on a note cover. */
    fun onNotePicked(note: SavedNoteSet) = send(SlidesEvent.NotePicked(note))

    /** Recall a saved deck's summary onto the desk. */
    fun onRecallPicked(saved: DeckSummary) = send(SlidesEvent.RecallPicked(saved))

    /** Empty the desk; the shots go with it. */
    fun clearDesk() { send(SlidesEvent.DeskCleared); clearShots() }

    // ── shots on the desk ──────────────────────────────────────────────

    /** Add decoded shots, capped at 10. */
    fun addShots(new: List<PhotoShot>) {
        // Kept in order and capped at 10: with 8 on the desk and 5 new, the first 2 new shots are
        // kept and the last 3 are dropped.
        _shots.value = (_shots.value + new).take(SlidesLimits.MAX_PHOTOS)
    }

    /** Drop one shot. */
    fun removeShot(id: String) {
        _shots.value = _shots.value.filterNot { it.id == id }
    }

    /** Turn one shot by 90°; only its angle changes. */
    fun rotateShot(id: String) {
        _shots.value = _shots.value.map { shot ->
            if (shot.id != id) return@map shot
            // Only the angle changes, passed through PhotoMath.normalise after adding 90.
            shot.copy(rotationDeg = PhotoMath.normalise(shot.rotationDeg + 90))
        }
    }

    /** Drop them all, and the photos in the state with them. */
    fun clearShots() { _shots.value = emptyList(); send(SlidesEvent.PhotosChanged(emptyList())) }

    /** [produce] decodes the camera / gallery shots, this adds them to the desk,
     *  [onDone] closes the sheet. */
    fun intake(produce: suspend () -> List<PhotoShot>, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            val photos = produce()
            // Switches the source to photos only when something was produced; an empty pick leaves
            // the source alone.
            if (photos.isNotEmpty()) send(SlidesEvent.SourceChanged(DeckSource.Photos))
            addShots(photos)
            onDone()
        }
    }

    /** Confirm: encode the shots into the state and leave the sheet. */
    fun confirmPhotos(encode: suspend (List<PhotoShot>) -> List<NotePhoto>, onDone: () -> Unit = {}) {
        // The shots are read before the launch, so changes made during the encode don't reach this
        // confirm.
        val photos = _shots.value
        viewModelScope.launch {
            send(SlidesEvent.PhotosChanged(encode(photos)))
            onDone()
        }
    }

    /** The deck a fresh plan run created and hasn't finished yet. */
    private var freshDeckId: String? = null
    /** How the live run started — decides whether finish() may drop the undo ticket. */
    private var runIsRetime = false

    /** Plan the deck, then generate its slides. */
    fun generate() {
        // A null plan request means the draft can't be planned yet, so the tap does nothing and no
        // run state is touched.
        val request = _state.value.planRequest() ?: return
        genJob?.cancel()
        // Every run takes a new token; callbacks, results and finally blocks of an older run
        // compare against runToken and go quiet once it has moved on.
        val token = ++runToken
        // Reset before the plan lands so a cancel during planning has no deck to delete.
        freshDeckId = null
        runIsRetime = false
        send(SlidesEvent.PlanRequested)
        _undoable.value = null // a fresh plan has nothing to undo to
        _working.value = true
        genJob = viewModelScope.launch {
            try {
                // A null deck means the plan failed, was superseded or was cancelled; the reducer
                // already holds whatever outcome applies.
                val deck = runPlan(request, token) ?: return@launch
                // Recorded only now, so cancelGeneration deletes the server deck only after the
                // plan has created it.
                freshDeckId = deck.id
                runSlides(token, deck.id, deck.slides.map { it.index })
            } finally {
                // Only the current run may clear the flag; a superseded run ending late must not
                // hide the spinner of the run that replaced it.
                if (runToken == token) _working.value = false
            }
        }
    }

    /**
     * Stop generation now: cancel the jobs and forget the unfinished deck on the server.
     */
    fun cancelGeneration() {
        // Read and cleared first, so a plan that lands after this point is ignored by the token
        // check and the deck isn't deleted twice.
        val abandonedId = freshDeckId
        freshDeckId = null
        genJob?.cancel()
        genJob = null
        refineJob?.cancel() // the deck may die under it right after
        refineJob = null
        // Bumping the token turns every in-flight slide callback and batch result of the cancelled
        // run into a no-op.
        runToken++
        _working.value = false
        send(SlidesEvent.GenerationCancelled)
        // Only a deck from a fresh, unfinished plan is deleted; reopened or re-timed decks leave
        // freshDeckId null and survive a cancel.
        abandonedId?.let(::forgetOnTheServer)
    }

    /** Delete an abandoned deck on the server, non-cancellable and silent. */
    private fun forgetOnTheServer(deckId: String) {
        viewModelScope.launch {
            // Runs under NonCancellable so the delete still completes if the scope is cancelled
            // mid-call; any outcome but Ok is ignored.
            withContext(NonCancellable) {
                val result = controller.delete(session, deckId)
                if (result is SlidesAckResult.Ok) session = result.session
            }
        }
    }

    /** Re-run JUST the failed positions — kept slides are never regenerated. */
    fun retryFailedSlides() {
        // Only a generating deck with failed positions is retried; the list comes from state, so
        // kept slides are never sent again.
        if (_state.value.status !is SlidesStatus.Generating) return
        val deckId = _state.value.deckId ?: return
        val missing = _state.value.failedSlides
        if (missing.isEmpty()) return
        genJob?.cancel()
        val token = ++runToken
        _working.value = true
        genJob = viewModelScope.launch {
            try {
                runSlides(token, deckId, missing)
            } finally {
                if (runToken == token) _working.value = false
            }
        }
    }

    /** Re-draw one failed slide. */
    fun retrySlide(index: Int) {
        // Unlike retryFailedSlides, this is refused while any run is working, so a single redraw
        // never replaces a live batch.
        if (_working.value || _state.value.status !is SlidesStatus.Generating) return
        val deckId = _state.value.deckId ?: return
        if (index !in _state.value.failedSlides) return
        genJob?.cancel()
        val token = ++runToken
        _working.value = true
        genJob = viewModelScope.launch {
            try {
                runSlides(token, deckId, listOf(index))
            } finally {
                if (runToken == token) _working.value = false
            }
        }
    }

    /** Keep what landed: finish the generating deck as it is. */
    fun keepPartial() {
        // Finishes with the deck exactly as the state holds it, failed positions included.
        val generating = _state.value.status as? SlidesStatus.Generating ?: return
        viewModelScope.launch { finish(generating.deck) }
    }

    /**
     * With failed slides on a generating deck, redraw those in place; otherwise plan again.
     */
    fun retryGeneration() {
        val state = _state.value
        // The same three checks retryFailedSlides makes; when any fails, a whole new plan is made
        // from the draft.
        if (state.status is SlidesStatus.Generating && state.deckId != null && state.failedSlides.isNotEmpty()) {
            retryFailedSlides()
        } else {
            generate()
        }
    }

    /**
     * Leave the board for the desk, dropping any refine in flight and the undo ticket.
     */
    fun backToDesk() {
        // Cancelling the refine job also stops a re-time and the slide redraws it launched, since
        // those run inside it.
        refineJob?.cancel()
        refineJob = null
        _undoable.value = null
        send(SlidesEvent.BackToDesk)
    }

    private suspend fun runPlan(request: SlidesPlanRequest, token: Int): SlideDeck? {
        val planResult = controller.plan(session, request)
        // The session is taken even when the run is stale, so a refreshed session is never lost.
        if (planResult is SlidesPlanResult.Ready) session = planResult.session
        // Besides the token, the status must still be Planning: leaving the planning screen in the
        // meantime drops the plan's result.
        if (runToken != token || _state.value.status != SlidesStatus.Planning) return null
        when (planResult) {
            is SlidesPlanResult.Ready -> {
                send(SlidesEvent.PlanLoaded(planResult.deckId, planResult.deck))
                return planResult.deck
            }
            is SlidesPlanResult.Limited -> send(SlidesEvent.WentLimited(planResult.message))
            is SlidesPlanResult.Blocked -> send(SlidesEvent.WentBlocked(planResult.message))
            // An expired session leaves the state as it is and hands over to onExpired.
            SlidesPlanResult.SessionExpired -> onExpired()
            is SlidesPlanResult.Error -> send(SlidesEvent.Failed(planResult.message))
        }
        return null
    }

    private suspend fun runSlides(token: Int, deckId: String, missing: List<Int>) {
        val result = controller.generateSlides(
            session = session,
            deckId = deckId,
            indices = missing,
            onSlide = { slide -> if (runToken == token) send(SlidesEvent.SlideLanded(slide)) },
            onFailed = { index -> if (runToken == token) send(SlidesEvent.SlideFailed(index)) },
        )
        // A result of a superseded run changes nothing, not even the session.
        if (runToken != token) return
        when (result) {
            is SlidesBatchResult.Done -> {
                session = result.session
                // Only a deck still generating is finished; leaving the screen meanwhile ends the
                // run without saving.
                val generating = _state.value.status as? SlidesStatus.Generating ?: return
                // A batch can finish with slides still missing; that is not a finished deck.
                if (_state.value.failedSlides.isNotEmpty() || generating.deck.isIncomplete) return
                finish(generating.deck)
            }
            is SlidesBatchResult.Limited -> {
                session = result.session
                // `send` reduces off _state.value, so the guard works on the live state.
                if (_state.value.status is SlidesStatus.Generating) {
                    send(SlidesEvent.WentLimited(result.message))
                }
            }
            SlidesBatchResult.SessionExpired -> onExpired()
        }
    }

    private suspend fun finish(deck: SlideDeck) {
        // The deck is complete, so a later cancel must not delete it on the server.
        freshDeckId = null
        // A re-time keeps the undo ticket it set before its slides were drawn;
        // any other run drops it.
        if (!runIsRetime) _undoable.value = null
        send(SlidesEvent.GenerationFinished(deck))
        cache.save(session.studentId, deck)
        // The cache is written before the library reload so the new deck's cover can be read back.
        refreshLibrary()
    }

    // ── select, time, set-aside ────────────────────────────────────────

    /** Open the editor sheet on one card or close it. */
    fun selectSlide(index: Int?) = send(SlidesEvent.SlideSelected(index))

    /**
     * Set one slide's seconds on the server and land the refreshed deck.
     */
    fun setSeconds(index: Int, seconds: Int) {
        val deck = _state.value.openDeck ?: return
        val slide = deck.slideAt(index) ?: return
        viewModelScope.launch {
            // The slide's current block type goes along with the seconds; a missing slide at this
            // index makes the call a no-op.
            when (val result = controller.setSeconds(session, deck.id, index, seconds, slide.blockType)) {
                is SlidesDeckResult.Ready -> landDeck(result.deck, result.session)
                SlidesDeckResult.SessionExpired -> onExpired()
                is SlidesDeckResult.Error -> _notice.value = result.message
            }
        }
    }

    /**
     * Set a slide aside or bring it back; nothing is deleted. The refreshed deck comes
     * from the server, the notice says what happened.
     */
    fun setAside(index: Int, aside: Boolean) {
        val deck = _state.value.openDeck ?: return
        viewModelScope.launch {
            when (val result = controller.setAside(session, deck.id, index, aside)) {
                is SlidesDeckResult.Ready -> {
                    val landed = landDeck(result.deck, result.session)
                    // The notice only shows when the deck still landed; a result for a deck left
                    // behind stays silent.
                    if (landed) _notice.value = if (aside) SET_ASIDE_NOTICE else BROUGHT_BACK_NOTICE
                }
                SlidesDeckResult.SessionExpired -> onExpired()
                is SlidesDeckResult.Error -> _notice.value = result.message
            }
        }
    }

    /**
     * Land a deck the user did NOT fetch (a time change or set-aside from the editor
     * sheet); the library refreshes too. Returns whether it actually landed — it must
     * not land once another deck is open.
     */
    private suspend fun landDeck(deck: SlideDeck, refreshed: Session): Boolean {
        // The session is replaced even when the deck doesn't land, since the call did succeed.
        session = refreshed
        // Compared by id against the deck open now, not the deck the call started from.
        if (_state.value.deckId != deck.id) return false
        send(SlidesEvent.DeckChanged(deck))
        cache.save(session.studentId, deck)
        refreshLibrary()
        return true
    }

    // ── refine + re-time ───────────────────────────────────────────────

    /** Show a refine question with its answer chips. */
    fun askLadder(ask: String, question: String, chips: List<String>) =
        send(SlidesEvent.RefineLadder(ask, question, chips))

    fun clearUpdatedFlags() = send(SlidesEvent.UpdatedFlagsCleared)

    /**
     * Apply a free-text change to the open deck: the result lands on the board with the
     * changed slides flagged and the change undoable. Failures stay on the ladder.
     */
    fun refine(instruction: String) {
        if (instruction.isBlank()) return
        val state = _state.value
        val deck = state.openDeck ?: return
        if (state.status !is SlidesStatus.Board) return
        // Scope is captured at tap time, so a scope change during the call doesn't affect this
        // refine.
        val scope = state.refineScope
        // A newer refine replaces an older one; only the last instruction lands.
        refineJob?.cancel()
        send(SlidesEvent.RefineAsked(instruction))
        refineJob = viewModelScope.launch {
            when (val result = controller.refine(session, deck.id, scope, instruction)) {
                is SlidesRefineResult.Ready -> {
                    session = result.session
                    val open = _state.value.openDeck ?: return@launch
                    if (open.id != result.deck.id) return@launch // left the coordinator
                    // Changed slides are measured against the deck open now, which may differ from
                    // the one sent if something else landed meanwhile.
                    val updated = result.deck.changedSince(open)
                    send(SlidesEvent.RefineLanded(result.deck, updated, result.message))
                    // The undo ticket is set only after a refine lands; failures leave the
                    // previous ticket.
                    _undoable.value = result.version
                    cache.save(session.studentId, result.deck)
                    refreshLibrary()
                }
                is SlidesRefineResult.Limited -> send(SlidesEvent.RefineFailed(result.message))
                is SlidesRefineResult.Blocked -> send(SlidesEvent.RefineFailed(result.message))
                is SlidesRefineResult.Error -> send(SlidesEvent.RefineFailed(result.message))
                SlidesRefineResult.SessionExpired -> onExpired()
            }
        }
    }

    /**
     * Re-time the open deck to [minutes] (snapped) and redraw the slides the new timing
     * leaves missing. The change is undoable.
     */
    fun retime(minutes: Int) {
        val state = _state.value
        val deck = state.openDeck ?: return
        if (state.status !is SlidesStatus.Board) return
        val target = SlidesLimits.snapDuration(minutes)
        // Compared after snapping, so a value that snaps to the current length makes no call.
        if (target == deck.durationMinutes) return
        refineJob?.cancel()
        // Both jobs stop, since the re-time will redraw slides itself under the new token.
        genJob?.cancel()
        val token = ++runToken
        freshDeckId = null
        // Tells finish() to keep the undo ticket this re-time sets below.
        runIsRetime = true
        send(SlidesEvent.RefineAsked(retimeAsk(target)))
        _working.value = true
        refineJob = viewModelScope.launch {
            try {
                when (val result = controller.retime(session, deck.id, target)) {
                    is SlidesRefineResult.Ready -> {
                        session = result.session
                        if (_state.value.deckId != result.deck.id) return@launch // left mid-call
                        send(SlidesEvent.RetimeLanded(result.deck, result.message))
                        _undoable.value = result.version
                        cache.save(session.studentId, result.deck)
                        // Redraws only the positions the new timing left empty, under this
                        // re-time's token; when it completes, finish() saves and reloads the
                        // library.
                        runSlides(token, result.deck.id, result.deck.missingSlideIndices())
                    }
                    is SlidesRefineResult.Limited -> send(SlidesEvent.RefineFailed(result.message))
                    is SlidesRefineResult.Blocked -> send(SlidesEvent.RefineFailed(result.message))
                    is SlidesRefineResult.Error -> send(SlidesEvent.RefineFailed(result.message))
                    SlidesRefineResult.SessionExpired -> onExpired()
                }
            } finally {
                if (runToken == token) _working.value = false
            }
        }
    }

    /** Undo the last change by rolling back to the version before it. */
    fun undoLastChange() {
        // No ticket means nothing to undo; the button's tap does nothing.
        val version = _undoable.value ?: return
        rollBackTo(version, UNDO_ASK, UNDONE)
    }

    /**
     * Roll the open deck back to [version]. A rollback leaves nothing
     * to undo.
     */
    fun restoreVersion(version: DeckVersion) {
        rollBackTo(version, restoreAsk(version), RESTORED)
    }

    /** Shared rollback; lands whatever the server sends, with the changed slides flagged. */
    private fun rollBackTo(version: DeckVersion, ask: String, done: String) {
        val state = _state.value
        val deck = state.openDeck ?: return
        if (state.status !is SlidesStatus.Board) return
        refineJob?.cancel()
        send(SlidesEvent.RefineAsked(ask))
        refineJob = viewModelScope.launch {
            // The server picks the version by its index; whatever deck it returns is landed.
            when (val result = controller.restore(session, deck.id, version.index)) {
                is SlidesDeckResult.Ready -> {
                    session = result.session
                    if (_state.value.deckId != result.deck.id) return@launch // left mid-call
                    // Changes are flagged against the deck as it was when the rollback was asked.
                    val updated = result.deck.changedSince(deck)
                    send(SlidesEvent.RefineLanded(result.deck, updated, done))
                    // After a rollback there is nothing to undo, whether by undo or restore.
                    _undoable.value = null
                    cache.save(session.studentId, result.deck)
                    refreshLibrary()
                }
                is SlidesDeckResult.Error -> send(SlidesEvent.RefineFailed(result.message))
                SlidesDeckResult.SessionExpired -> onExpired()
            }
        }
    }

    fun rename(title: String) {
        val state = _state.value
        val deck = state.openDeck ?: return
        if (state.status !is SlidesStatus.Board) return
        // Titles are clipped to 64 before the blank and unchanged checks, so a title differing
        // only past 64 is treated as unchanged.
        val clean = SlidesLimits.clip(title, SlidesLimits.MAX_TITLE)
        if (clean.isBlank() || clean == deck.title) return
        viewModelScope.launch {
            when (val result = controller.rename(session, deck.id, clean)) {
                is SlidesAckResult.Ok -> {
                    session = result.session
                    val open = _state.value.openDeck ?: return@launch
                    if (open.id != deck.id) return@launch
                    // The server only acknowledges, so the renamed deck is built locally and
                    // stamped with the local clock.
                    val renamed = open.copy(title = clean, updatedAtMillis = nowMillis())
                    // Landed with no changed slides, so a rename flags no card.
                    send(SlidesEvent.RefineLanded(renamed, emptyList(), renamedNotice(clean)))
                    cache.save(session.studentId, renamed)
                    refreshLibrary()
                }
                SlidesAckResult.SessionExpired -> onExpired()
                is SlidesAckResult.Error -> _notice.value = result.message
            }
        }
    }

    // ── delete ─────────────────────────────────────────────────────────

    /** Go back to the desk and delete the open deck. */
    fun deleteOpen() {
        val deck = _state.value.openDeck ?: return
        // Leaving the board first drops any refine on the deck about to go away.
        backToDesk()
        delete(deck.id)
    }

    // ── timings ────────────────────────────────────────────────────────

    /** Record the measured seconds per slide in the state. */
    fun recordTimings(actualSeconds: List<Int>) = send(SlidesEvent.TimingsRecorded(actualSeconds))

    /**
     * Record and save the measured timings; a failure lands in `_notice`. Returns whether
     * the save went through.
     */
    suspend fun saveTimingsAwait(actual: List<Int>): Boolean {
        val deck = _state.value.openDeck ?: return false
        send(SlidesEvent.TimingsRecorded(actual))
        // Read back from the state after the reducer ran, so the saved list is what the reducer
        // kept, not the raw input.
        val seconds = _state.value.actualSeconds
        // An empty recording is not sent and counts as not saved.
        if (seconds.isEmpty()) return false
        return when (val result = controller.timings(session, deck.id, seconds)) {
            is SlidesAckResult.Ok -> {
                session = result.session
                send(SlidesEvent.TimingsSaved)
                _notice.value = TIMINGS_SAVED_NOTICE
                true
            }
            SlidesAckResult.SessionExpired -> { onExpired(); false }
            is SlidesAckResult.Error -> { _notice.value = result.message; false }
        }
    }

    /**
     * Save the recorded timings of the open deck; a failed save says so.
     */
    fun saveTimings() {
        val deck = _state.value.openDeck ?: return
        val seconds = _state.value.actualSeconds
        if (seconds.isEmpty()) return
        viewModelScope.launch {
            when (val result = controller.timings(session, deck.id, seconds)) {
                is SlidesAckResult.Ok -> {
                    session = result.session
                    send(SlidesEvent.TimingsSaved)
                    _notice.value = TIMINGS_SAVED_NOTICE
                }
                SlidesAckResult.SessionExpired -> onExpired()
                is SlidesAckResult.Error -> _notice.value = result.message
            }
        }
    }

    // ── My decks — open / duplicate / delete ───────────────────────────

    /**
     * Open a saved deck as the server has it; when that fails, the cached copy opens
     * instead.
     */
    fun openSaved(id: String) {
        // Any ticket belongs to the previous deck; opening another one drops it.
        _undoable.value = null // the head changes: the old ticket may not follow
        freshDeckId = null
        runIsRetime = false
        viewModelScope.launch {
            // Read before the server call so there is a fallback when the call fails.
            val cached = cache.load(session.studentId, id)
            when (val result = controller.get(session, id)) {
                is SlidesDeckResult.Ready -> {
                    session = result.session
                    open(result.deck)
                    cache.save(session.studentId, result.deck)
                    refreshLibrary()
                }
                // With a cached copy an expired session still opens the deck, and onExpired is not
                // called.
                SlidesDeckResult.SessionExpired -> if (cached != null) open(cached) else onExpired()
                is SlidesDeckResult.Error -> if (cached != null) open(cached) else {
                    send(SlidesEvent.Failed(result.message))
                }
            }
        }
    }

    /** The one way onto the board from data — incomplete decks resume, they don't fail. */
    private fun open(deck: SlideDeck) {
        // An incomplete deck opens as a generation run, not as a board.
        val missing = deck.missingSlideIndices()
        if (missing.isEmpty()) {
            send(SlidesEvent.DeckOpened(deck))
            return
        }
        // A gap is an unfinished run: show the deck as generating with the missing
        // positions marked failed, so they can be redrawn.
        genJob?.cancel()
        genJob = null
        // Any run still going is detached from the state before the synthetic run below.
        runToken++
        _working.value = false
        // Replays the plan events so the reducer sets the generating state as a real plan would;
        // then every gap is marked failed, ready for a retry.
        send(SlidesEvent.PlanRequested)
        send(SlidesEvent.PlanLoaded(deck.id, deck))
        for (index in missing) send(SlidesEvent.SlideFailed(index))
    }

    fun duplicate(id: String) {
        viewModelScope.launch {
            when (val result = controller.duplicate(session, id)) {
                is SlidesDuplicateResult.Ready -> {
                    session = result.session
                    refreshLibrary()
                    _notice.value = DUPLICATED_NOTICE
                }
                SlidesDuplicateResult.SessionExpired -> onExpired()
                is SlidesDuplicateResult.Error -> _notice.value = result.message
            }
        }
    }

    fun delete(id: String) {
        viewModelScope.launch {
            when (val result = controller.delete(session, id)) {
                is SlidesAckResult.Ok -> {
                    session = result.session
                    cache.delete(session.studentId, id)
                    refreshLibrary()
                    _notice.value = DELETED_NOTICE
                }
                SlidesAckResult.SessionExpired -> onExpired()
                is SlidesAckResult.Error -> _notice.value = result.message
            }
        }
    }

    /**
     * Run a share or export [action] in this view model's scope; the message it returns shows
     * as a notice, a failure lands as a failed state.
     */
    fun runShare(action: suspend () -> String?) {
        viewModelScope.launch {
            try {
                // A returned message shows as a notice; null leaves any earlier notice shown.
                action()?.let { _notice.value = it }
            } catch (error: SlideExportException) {
                // Only SlideExportException becomes a failed state; other errors are not caught
                // here.
                send(SlidesEvent.Failed(error.message ?: "Couldn't make the file."))
            }
        }
    }

    /** Show a one-off notice. */
    fun showNotice(text: String) { _notice.value = text }

    fun noticeShown() { _notice.value = null }

    private suspend fun refreshLibrary() {
        val decks = when (val result = controller.list(session)) {
            is SlidesLibraryResult.Ready -> {
                session = result.session
                result.decks
            }
            // When the server fails or the session expired, the device list shows; onExpired is
            // not called from here.
            SlidesLibraryResult.SessionExpired, is SlidesLibraryResult.Error ->
                cache.list(session.studentId)
        }
        send(SlidesEvent.LibraryLoaded(decks))
        // Covers come from the cached copies of the first few decks only.
        _covers.value = decks.take(COVER_LIMIT).mapNotNull { summary ->
            cache.load(session.studentId, summary.id)?.let { summary.id to it }
        }.toMap()
    }

    /**
     * Read the newest saved note sets for the cover strip. Same shape as
     * [refreshLibrary] — the server first, the device copy when that fails; only the
     * first page of each set is kept.
     */
    private suspend fun refreshNoteLibrary() {
        // A missing notes controller takes the same path as a failure.
        val sets = when (val result = notes?.list(session)) {
            is NotesLibraryResult.Ready -> {
                session = result.session
                result.sets
            }
            is NotesLibraryResult.Error, NotesLibraryResult.SessionExpired, null ->
                notesCache?.list(session.studentId).orEmpty()
        }
        // At most 6 note sets go to the cover strip.
        val cover = sets.take(6)
        send(SlidesEvent.NoteLibraryLoaded(cover))
        // Without a notes cache no note covers are read, and the earlier ones stay.
        val cache = notesCache ?: return
        _noteCovers.value = cover.mapNotNull { set ->
            cache.load(session.studentId, set.id)?.pages?.firstOrNull()?.let { set.id to it }
        }.toMap()
    }

    /** Load the curriculum for the source picker; a failure leaves it as it was. */
    private suspend fun loadCurriculum() {
        when (val result = controller.curriculum(session)) {
            is SlidesCurriculumResult.Ready -> {
                session = result.session
                send(SlidesEvent.CurriculumLoaded(result.grades))
            }
            SlidesCurriculumResult.SessionExpired, is SlidesCurriculumResult.Error -> Unit
        }
    }

    private fun send(event: SlidesEvent) {
        // Reduced synchronously off the current value, so a check right after a send sees its
        // result.
        _state.value = SlidesReducer.reduce(_state.value, event)
    }

    companion object {
        /** Covers are loaded for the newest few decks only. */
        const val COVER_LIMIT = 8
        const val DUPLICATED_NOTICE = "Copy added to My decks."
        const val DELETED_NOTICE = "Deleted."
        const val TIMINGS_SAVED_NOTICE = "Saved. Only you see this."
        const val SET_ASIDE_NOTICE = "Set aside, not deleted. One tap brings it back."
        const val BROUGHT_BACK_NOTICE = "Back in the period."
        const val RESTORED = "Restored. The period is back the way it was."
        const val UNDONE = "Undone. The period is back the way it was."
        fun restoreAsk(version: DeckVersion): String = "Go back to \"${version.label}\""
        const val UNDO_ASK = "Undo that change"
        fun retimeAsk(minutes: Int): String = "Re-time this period for $minutes minutes"
        fun renamedNotice(title: String): String = "Renamed to \"$title\"."
    }
}
