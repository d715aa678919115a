package com.gardetia.munja.ui.notes

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.gardetia.munja.core.notes.NoteLanguage
import com.gardetia.munja.core.notes.NotePage
import com.gardetia.munja.core.notes.NotePhoto
import com.gardetia.munja.core.notes.NotePlan
import com.gardetia.munja.core.notes.NoteSet
import com.gardetia.munja.core.notes.NoteSource
import com.gardetia.munja.core.notes.NoteStyle
import com.gardetia.munja.core.notes.NoteVersion
import com.gardetia.munja.core.notes.NotesAckResult
import com.gardetia.munja.core.notes.NotesController
import com.gardetia.munja.core.notes.NotesCurriculumResult
import com.gardetia.munja.core.notes.NotesDuplicateResult
import com.gardetia.munja.core.notes.NotesEvent
import com.gardetia.munja.core.notes.NotesLibraryResult
import com.gardetia.munja.core.notes.NotesLimits
import com.gardetia.munja.core.notes.NotesPagesResult
import com.gardetia.munja.core.notes.NotesPlanRequest
import com.gardetia.munja.core.notes.NotesPlanResult
import com.gardetia.munja.core.notes.NotesReducer
import com.gardetia.munja.core.notes.NotesRefineResult
import com.gardetia.munja.core.notes.NotesSetResult
import com.gardetia.munja.core.notes.NotesState
import com.gardetia.munja.core.notes.NotesStatus
import com.gardetia.munja.core.notes.RefineScope
import com.gardetia.munja.core.notes.SavedNoteSet
import com.gardetia.munja.core.notes.applyRefine
import com.gardetia.munja.core.notes.toSet
import com.gardetia.munja.core.ports.NotesCache
import com.gardetia.munja.core.session.Session

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The state the Notes screen renders from. Every user action lands here as a [NotesEvent] and is
 * folded into the state by [NotesReducer]; the desk photos live beside it.
 */
class NotesViewModel(
    private val controller: NotesController,
    private val cache: NotesCache,
    private var session: Session,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    /** Called when the session has expired. */
    private val onExpired: () -> Unit,
) : ViewModel() {

    private val _state = MutableStateFlow(NotesState())
    val state: StateFlow<NotesState> = _state

    /** True while a generation is running - drives Generate-to-Cancel. */
    private val _working = MutableStateFlow(false)
    val working: StateFlow<Boolean> = _working

    /** The desk photos - display-only until they are confirmed and encoded. */
    private val _shots = MutableStateFlow<List<PhotoShot>>(emptyList())
    val shots: StateFlow<List<PhotoShot>> = _shots

    /** Page 1 of each saved note, by id - the cover thumbnail source. */
    private val _covers = MutableStateFlow<Map<String, NotePage>>(emptyMap())
    val covers: StateFlow<Map<String, NotePage>> = _covers

    internal val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice

    /**
     * The version a lone **Undo** would roll back to - set on a fresh refine, and cleared on anything
     * that makes it stale (a restore, a finished build, opening another set, going back to the desk).
     */
    private val _undoable = MutableStateFlow<NoteVersion?>(null)
    val undoable: StateFlow<NoteVersion?> = _undoable

    private var genJob: Job? = null
    private var refineJob: Job? = null
    private var runToken = 0

    init {
        viewModelScope.launch { loadCurriculum() }
        viewModelScope.launch { refreshLibrary() }
    }

    // --- identity ------------------------------------------------------------------------------------

    /** The calling teacher, read straight off the session. */
    val teacherId: String
        get() = session.studentId

    val teacherName: String
        get() = session.displayName

    // ---------- desk intents -------------------------------------------------------------------------

    fun onSourceChanged(source: NoteSource) = send(NotesEvent.SourceChanged(source))

    fun onSlotPicked(grade: Int?, subject: String?, chapter: String?) =
        send(NotesEvent.SlotPicked(grade, subject, chapter))

    fun onTopicChanged(text: String) = send(NotesEvent.TopicChanged(text))

    fun onFreeTextChanged(text: String) = send(NotesEvent.FreeTextChanged(text))

    fun onLanguageChanged(language: NoteLanguage) = send(NotesEvent.LanguageChanged(language))

    fun onStyleChanged(style: NoteStyle) = send(NotesEvent.StyleChanged(style))

    fun onPageCountChanged(count: Int) = send(NotesEvent.PageCountChanged(count))

    fun onRecallPicked(saved: SavedNoteSet) = send(NotesEvent.RecallPicked(saved))

    // ---------- desk photos --------------------------------------------------------------------------

    /** Start over on the desk - the slot, the words, AND the photos. */
    fun clearDesk() {
        send(NotesEvent.DeskCleared)
        clearShots()
    }

    fun addShots(new: List<PhotoShot>) {
        // The desk holds at most 10 photos. Extra photos beyond 10 are dropped from the end, so
        // earlier photos are kept.
        _shots.value = (_shots.value + new).take(NotesLimits.MAX_PHOTOS)
    }

    fun removeShot(id: String) {
        _shots.value = _shots.value.filterNot { it.id == id }
    }

    /** Rotate the view 90° - never the data. */
    fun rotateShot(id: String) {
        _shots.value = _shots.value.map {
            if (it.id == id) it.copy(rotationDeg = PhotoMath.normalise(it.rotationDeg + 90)) else it
        }
    }

    fun moveShot(from: Int, to: Int) {
        val current = _shots.value
        // Out-of-range or same-position moves are ignored, so a stale drag index can't throw.
        if (from !in current.indices || to !in current.indices || from == to) return
        val next = current.toMutableList()
        // removeAt first, then add at `to` in the shortened list. Example: moving index 0 to 2 in
        // [a,b,c] gives [b,c,a].
        next.add(to, next.removeAt(from))
        _shots.value = next
    }

    /** A glare / too-dark warning is advisory only - the teacher may use the photo regardless. */
    fun dismissWarning(id: String) {
        _shots.value = _shots.value.map { if (it.id == id) it.copy(warningDismissed = true) else it }
    }

    fun clearShots() {
        _shots.value = emptyList()
        // The reducer is told too, so photos confirmed earlier don't stay attached to the next
        // request.
        send(NotesEvent.PhotosChanged(emptyList()))
    }

    /**
     * Pick / camera intake. [produce] decodes the selections into shots for the desk; [onDone] runs
     * after.
     */
    fun intake(produce: suspend () -> List<PhotoShot>, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            val added = produce()
            if (added.isNotEmpty()) addShots(added)
            onDone()
        }
    }

    /**
     * Confirm & encode - [encode] turns the current desk photos into [NotePhoto]s, which are handed to
     * the reducer; [onDone] runs after.
     */
    fun confirmPhotos(
        encode: suspend (List<PhotoShot>) -> List<NotePhoto>,
        onDone: () -> Unit = {},
    ) {
        // Captured before launch, so photos added while encoding runs are not part of this
        // confirm.
        val shots = _shots.value
        viewModelScope.launch {
            val refs = encode(shots)
            send(NotesEvent.PhotosChanged(refs))
            onDone()
        }
    }

    /**
     * Build the notes: plan first, then every page of the plan. A new press cancels any run already in
     * flight.
     */
    fun generate() {
        // No request means the desk isn't complete enough to build, so nothing starts and the
        // previous run keeps going.
        val request = _state.value.planRequest() ?: return
        genJob?.cancel()
        // Every run takes a fresh token. Callbacks and results compare against runToken, so a
        // cancelled or replaced run cannot write pages or clear the working flag for the run that
        // replaced it.
        val token = ++runToken
        send(NotesEvent.PlanRequested)
        _working.value = true
        genJob = viewModelScope.launch {
            try {
                val (noteId, plan) = runPlan(request, token) ?: return@launch
                runPages(token, noteId, (0 until plan.pageCount).toList())
            } finally {
                // Only the current run may clear the flag. A cancelled run's finally block fires
                // after a newer run has set it to true, and must not turn it off.
                if (runToken == token) _working.value = false
            }
        }
    }

    fun cancelGeneration() {
        genJob?.cancel()
        genJob = null
        // Bumping the token makes any reply still in flight from the cancelled job look stale,
        // even if it arrives before the cancellation takes hold.
        runToken++
        _working.value = false
        send(NotesEvent.GenerationCancelled)
    }

    fun retryFailedPages() {
        // Retry only makes sense inside a build: it needs the Generating status for its plan and a
        // note id for the server.
        val generating = _state.value.status as? NotesStatus.Generating ?: return
        val noteId = _state.value.noteId ?: return
        val failed = _state.value.failedPages
        if (failed.isEmpty()) return
        genJob?.cancel()
        val token = ++runToken
        _working.value = true
        genJob = viewModelScope.launch {
            try {
                runPages(token, noteId, failed, generating.plan)
            } finally {
                if (runToken == token) _working.value = false
            }
        }
    }

    /** Keeps the pages built so far as the finished set. */
    fun keepPartial() {
        val generating = _state.value.status as? NotesStatus.Generating ?: return
        val noteId = _state.value.noteId ?: return
        viewModelScope.launch { finish(noteId, generating.plan) }
    }

    /** The one Retry: from a partial it redoes the failed pages; otherwise it generates again. */
    fun retryGeneration() {
        val current = _state.value
        // Same preconditions as retryFailedPages. When they don't hold, Retry falls back to a
        // whole new generate.
        if (current.status is NotesStatus.Generating && current.noteId != null && current.failedPages.isNotEmpty()) {
            retryFailedPages()
        } else {
            generate()
        }
    }

    fun backToDesk() {
        refineJob?.cancel()
        refineJob = null
        _undoable.value = null
        send(NotesEvent.BackToDesk)
    }

    // ---------- the plan -> pages run ----------------------------------------------------------------

    /** Plan -> the ready map. A stale run (Cancel, or a second Generate) drops the reply. */
    private suspend fun runPlan(request: NotesPlanRequest, token: Int): Pair<String, NotePlan>? {
        val planned = controller.plan(session, request)
        if (planned is NotesPlanResult.Ready) session = planned.session
        // Checked after adopting the refreshed session, so a stale or cancelled run still keeps
        // the newer session but never touches the screen. The Planning check also drops a reply
        // that lands after the state has moved on, such as Back to desk.
        if (runToken != token || _state.value.status != NotesStatus.Planning) return null
        return when (planned) {
            is NotesPlanResult.Ready -> {
                send(NotesEvent.PlanLoaded(planned.noteId, planned.plan, planned.readBack))
                planned.noteId to planned.plan
            }
            is NotesPlanResult.Limited -> {
                send(NotesEvent.WentLimited(planned.message))
                null
            }
            is NotesPlanResult.Blocked -> {
                send(NotesEvent.WentBlocked(planned.message))
                null
            }
            NotesPlanResult.SessionExpired -> {
                onExpired()
                null
            }
            is NotesPlanResult.Error -> {
                send(NotesEvent.Failed(planned.message))
                null
            }
        }
    }

    private suspend fun runPages(token: Int, noteId: String, indices: List<Int>, plan: NotePlan? = null) {
        val result = controller.generatePages(
            session,
            noteId,
            indices,
            { page -> if (runToken == token) send(NotesEvent.PageLanded(page)) },
            { index -> if (runToken == token) send(NotesEvent.PageFailed(index)) },
        )
        // A stale run keeps neither its session nor its outcome. The newer run owns both.
        if (runToken != token) return
        when (result) {
            is NotesPagesResult.Done -> session = result.session
            is NotesPagesResult.Limited -> {
                session = result.session
                // Only reported while still Generating, so a limit reached after the user left the
                // build doesn't overwrite another screen's state.
                if (_state.value.status is NotesStatus.Generating) send(NotesEvent.WentLimited(result.message))
                return
            }
            NotesPagesResult.SessionExpired -> {
                onExpired()
                return
            }
        }
        // A run with no gaps that built every page of the plan is the full set - save it. A partial
        // run stays Generating with Retry / Keep-partial available.
        val current = _state.value
        val generating = current.status as? NotesStatus.Generating ?: return
        // A retry passes the plan captured when it started; otherwise the plan held in the
        // Generating status is used.
        val wholePlan = plan ?: generating.plan
        // Both conditions are needed. With no failures but fewer pages than planned (for example 3
        // of 5 after a retry of only the failed indices), the set isn't complete yet.
        if (current.failedPages.isEmpty() && current.pagesDone == wholePlan.pageCount) {
            finish(noteId, wholePlan)
        }
    }

    /** Assemble the landed pages into a set, show it, clear the undo, write the cache. */
    private suspend fun finish(noteId: String, plan: NotePlan) {
        val landed = _state.value.landedPages
        // Nothing landed means there is nothing to save. Keep-partial with zero pages turns into a
        // failure rather than an empty set.
        if (landed.isEmpty()) {
            send(NotesEvent.Failed("Couldn't build these notes just now - give it another go."))
            return
        }
        val set = plan.toSet(noteId, landed, _state.value.source, nowMillis())
        // A set short of pages records the count it actually holds.
        val built = if (set.pages.size == set.pageCount) set else set.copy(pageCount = set.pages.size)
        _undoable.value = null
        send(NotesEvent.GenerationFinished(built))
        cache.save(session.studentId, built)
        refreshLibrary()
    }

    // ---------- preview tools: view-local, no wire call ----------------------------------------------

    fun selectPage(index: Int) = send(NotesEvent.PageSelected(index))

    fun setRefineScope(scope: RefineScope) = send(NotesEvent.RefineScopeChanged(scope))

    fun askLadder(ask: String, question: String, chips: List<String>) =
        send(NotesEvent.RefineLadder(ask, question, chips))

    fun clearUpdatedFlags() = send(NotesEvent.UpdatedFlagsCleared)

    // ---------- refine -------------------------------------------------------------------------------

    fun refine(instruction: String) {
        if (instruction.isBlank()) return
        val before = _state.value
        val set = before.openSet ?: return
        // Refine only from Preview, so it can't overlap a build that is still writing pages.
        if (before.status !is NotesStatus.Preview) return
        val scope = before.refineScope
        // A new refine replaces the last one; only the latest reply is applied.
        refineJob?.cancel()
        send(NotesEvent.RefineAsked(instruction))
        refineJob = viewModelScope.launch {
            when (val result = controller.refine(session, set.id, scope, instruction)) {
                is NotesRefineResult.Ready -> {
                    session = result.session
                    // Reads the open set again rather than using the one captured at the start, so
                    // a set closed or replaced mid-refine is left alone.
                    val current = _state.value.openSet?.takeIf { it.id == set.id } ?: return@launch  // navigated away mid-refine
                    // The refine is applied to the current set, not to the set captured before the
                    // call, so a rename that landed meanwhile is kept.
                    val updated = current.applyRefine(result.pages, result.version, nowMillis())
                    send(NotesEvent.RefineLanded(updated, result.pages.map { it.index }, result.message))
                    // A fresh refine re-arms the one-step undo.
                    _undoable.value = result.version
                    cache.save(session.studentId, updated)
                    refreshLibrary()
                }
                is NotesRefineResult.Limited -> send(NotesEvent.RefineFailed(result.message))
                is NotesRefineResult.Blocked -> send(NotesEvent.RefineFailed(result.message))
                is NotesRefineResult.Error -> send(NotesEvent.RefineFailed(result.message))
                NotesRefineResult.SessionExpired -> onExpired()
            }
        }
    }

    /**
     * One-step **Undo** - rolls back to the version the most recent refine recorded, and nothing older.
     * Only acts when there is something to undo.
     */
    fun undoLastChange() {
        // Undo does nothing unless a refine has recorded a version since the last restore, build
        // or open.
        val version = _undoable.value ?: return
        rollBackTo(version, ask = UNDO_ASK, done = UNDONE)
    }

    /**
     * Go back to a past version. Only the pages the restore changed are reported as changed; the
     * one-step undo is cleared.
     */
    fun restoreVersion(version: NoteVersion) =
        rollBackTo(version, ask = restoreAsk(version), done = RESTORED)

    private fun rollBackTo(version: NoteVersion, ask: String, done: String) {
        // The captured set is the baseline for deciding which pages the restore changed.
        val before = _state.value
        val set = before.openSet ?: return
        if (before.status !is NotesStatus.Preview) return
        refineJob?.cancel()
        send(NotesEvent.RefineAsked(ask))
        refineJob = viewModelScope.launch {
            when (val result = controller.restore(session, set.id, version.index)) {
                is NotesSetResult.Ready -> {
                    session = result.session
                    if (_state.value.openSet?.id != set.id) return@launch  // navigated away mid-restore
                    val restored = result.set
                    // Pages that actually changed, judged against the set before the restore - an
                    // identical page is never reported as a change.
                    val prior = set.pages.associateBy { it.index }
                    // A page counts as changed when it is new or differs by equality from the page
                    // with the same index before the restore. Pages dropped by the restore are not
                    // listed.
                    val changed = restored.pages.filter { prior[it.index] != it }.map { it.index }
                    send(NotesEvent.RefineLanded(restored, changed, done))
                    // After a restore, the version recorded by the last refine no longer describes
                    // the step before, so the undo is cleared.
                    _undoable.value = null
                    cache.save(session.studentId, restored)
                    refreshLibrary()
                }
                is NotesSetResult.Error -> send(NotesEvent.RefineFailed(result.message))
                NotesSetResult.SessionExpired -> onExpired()
            }
        }
    }

    // ---------- rename -------------------------------------------------------------------------------

    /**
     * Rename the open set - clipped to 64 characters; a blank or unchanged title is a no-op. The
     * renamed set is written back to the cache.
     */
    fun rename(title: String) {
        val before = _state.value
        val set = before.openSet ?: return
        if (before.status !is NotesStatus.Preview) return
        // Clipped before the blank and unchanged checks, so a title that only differs past
        // character 64 counts as unchanged.
        val clean = NotesLimits.clip(title, NotesLimits.MAX_TITLE)
        if (clean.isBlank() || clean == set.title) return
        viewModelScope.launch {
            when (val result = controller.rename(session, set.id, clean)) {
                NotesAckResult.SessionExpired -> onExpired()
                is NotesAckResult.Error -> _notice.value = result.message
                is NotesAckResult.Ok -> {
                    session = result.session
                    val current = _state.value.openSet?.takeIf { it.id == set.id } ?: return@launch  // navigated away mid-flight
                    val renamed = current.copy(title = clean, updatedAtMillis = nowMillis())
                    // Swap in the renamed set with no changed pages.
                    send(NotesEvent.RefineLanded(renamed, emptyList(), renamedNotice(clean)))
                    cache.save(session.studentId, renamed)
                    refreshLibrary()
                }
            }
        }
    }

    /** Remove the open set and return to the desk. */
    fun deleteOpen() {
        val set = _state.value.openSet ?: return
        // Back to the desk first, so the preview of the set being deleted is closed and any refine
        // on it is cancelled.
        backToDesk()
        delete(set.id)
    }

    /** Runs a share / export action and shows the notice it returns; null shows none. */
    fun runShare(action: suspend () -> String?) {
        viewModelScope.launch {
            action()?.let { _notice.value = it }
        }
    }

    // ---------- saved sets ---------------------------------------------------------------------------

    fun openSaved(id: String) {
        _undoable.value = null
        viewModelScope.launch {
            // The cached copy is read before the network call so it can stand in when the call
            // fails or the session has expired.
            val cached = cache.load(session.studentId, id)
            when (val got = controller.get(session, id)) {
                is NotesSetResult.Ready -> {
                    session = got.session
                    open(got.set)
                    cache.save(session.studentId, got.set)
                    refreshLibrary()
                }
                is NotesSetResult.Error -> {
                    if (cached != null) open(cached) else send(NotesEvent.Failed(got.message))
                }
                NotesSetResult.SessionExpired ->
                    if (cached != null) open(cached) else onExpired()
            }
        }
    }

    /**
     * Open a set for reading. A set carrying its [plan] with unbuilt pages reopens in the generating
     * state, with the missing pages marked failed so they can be retried.
     */
    private fun open(set: NoteSet) {
        val plan = set.plan
        val missing = set.missingPageIndices()
        // A set with a plan but missing pages is replayed through the build events, so Retry and
        // Keep-partial work on it as if the build had just been interrupted.
        if (plan != null && missing.isNotEmpty()) {
            genJob?.cancel()
            genJob = null
            // Any build in flight is made stale so its pages can't land in the set being reopened.
            runToken++
            _working.value = false
            send(NotesEvent.PlanRequested)
            send(NotesEvent.PlanLoaded(set.id, plan, plan.readBack))
            for (page in set.pages) send(NotesEvent.PageLanded(page))
            // Pages that never landed are marked failed, which is what lets retryFailedPages pick
            // them up.
            for (index in missing) send(NotesEvent.PageFailed(index))
            return
        }
        send(NotesEvent.SetOpened(set))
    }

    fun duplicate(id: String) {
        viewModelScope.launch {
            when (val result = controller.duplicate(session, id)) {
                is NotesDuplicateResult.Ready -> {
                    session = result.session
                    refreshLibrary()
                    _notice.value = DUPLICATED_NOTICE
                }
                NotesDuplicateResult.SessionExpired -> onExpired()
                is NotesDuplicateResult.Error -> _notice.value = result.message
            }
        }
    }

    fun delete(id: String) {
        viewModelScope.launch {
            when (val result = controller.delete(session, id)) {
                is NotesAckResult.Ok -> {
                    session = result.session
                    cache.delete(session.studentId, id)
                    refreshLibrary()
                    _notice.value = DELETED_NOTICE
                }
                NotesAckResult.SessionExpired -> onExpired()
                is NotesAckResult.Error -> _notice.value = result.message
            }
        }
    }

    fun showNotice(text: String) {
        _notice.value = text
    }

    fun noticeShown() {
        _notice.value = null
    }

    /** The calling teacher's saved sets. A reload failure falls back to the cached list. */
    private suspend fun refreshLibrary() {
        val sets = when (val listed = controller.list(session)) {
            is NotesLibraryResult.Ready -> {
                session = listed.session
                listed.sets
            }
            // On expiry the cached list is still shown; no expiry handler is called here.
            NotesLibraryResult.SessionExpired -> cache.list(session.studentId)
            is NotesLibraryResult.Error -> cache.list(session.studentId)
        }
        send(NotesEvent.LibraryLoaded(sets))
        // Covers come from the cache only, and only for the first COVER_LIMIT sets. A set without
        // a cached copy or without pages gets no cover.
        _covers.value = sets.take(COVER_LIMIT).mapNotNull { saved ->
            cache.load(session.studentId, saved.id)?.pages?.firstOrNull()?.let { saved.id to it }
        }.toMap()
    }

    /** The slot picker's map - best-effort; a failure leaves it as it was. */
    private suspend fun loadCurriculum() {
        when (val got = controller.curriculum(session)) {
            is NotesCurriculumResult.Ready -> {
                session = got.session
                send(NotesEvent.CurriculumLoaded(got.grades))
            }
            // The curriculum is best-effort, so an expired session or an error keeps the previous
            // map and does not call the expiry handler.
            NotesCurriculumResult.SessionExpired -> Unit
            is NotesCurriculumResult.Error -> Unit
        }
    }

    private fun send(event: NotesEvent) {
        // All state changes go through the reducer, read-modify-write on the main-thread scope, so
        // each event sees the state the previous one left.
        _state.value = NotesReducer.reduce(_state.value, event)
    }

    companion object {
        /** How many saved sets get a cover thumbnail. */
        const val COVER_LIMIT = 12

        const val DUPLICATED_NOTICE = "Copy added to My notes."
        const val DELETED_NOTICE = "Deleted."

        /** The one-step undo's label and its follow-on notice. */
        const val UNDO_ASK = "Undo that change"
        const val UNDONE = "Undone. The pages are back the way they were."

        /** A restore's ask and follow-on notice - worded by the version's label. */
        fun restoreAsk(version: NoteVersion): String = "Go back to \"${version.label}\""
        const val RESTORED = "Restored. The pages are back the way they were."

        /** A rename's follow-on notice. */
        fun renamedNotice(title: String): String = "Renamed to \"$title\"."
    }
}
