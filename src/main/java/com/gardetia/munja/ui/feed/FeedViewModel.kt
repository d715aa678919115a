package com.gardetia.munja.ui.feed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gardetia.munja.core.feed.FeedCard
import com.gardetia.munja.core.feed.FeedController
import com.gardetia.munja.core.feed.FeedEvent
import com.gardetia.munja.core.feed.FeedLoadResult
import com.gardetia.munja.core.feed.FeedPostResult
import com.gardetia.munja.core.feed.FeedReducer
import com.gardetia.munja.core.feed.FeedState
import com.gardetia.munja.core.feed.FeedStatus
import com.gardetia.munja.core.feed.OutgoingInteraction
import com.gardetia.munja.core.ports.FeedCache
import com.gardetia.munja.core.session.Session
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Wires [FeedController] + [FeedCache] to the UI by running a [FeedReducer] over an
 * event stream: cache cold-start → load → user taps (answers/saves/reactions) → batched
 * flush. Owns the load→apply→(cache page)→flush→reload loop; exposes the
 * reduced [FeedState]. No logic beyond sequencing — see [FeedReducer].
 */
class FeedViewModel(
    private val controller: FeedController,
    private val cache: FeedCache,
    private var session: Session,
    private val onExpired: () -> Unit,
) : ViewModel() {

    private val _state = MutableStateFlow(FeedState())
    val state: StateFlow<FeedState> = _state
    val grade: Int get() = session.grade

    // Optimistic interactions not yet POSTed to the backend.
    private val pending = mutableListOf<OutgoingInteraction>()

    init {
        // Cold start: render the cached page first, then refresh from the backend.
        viewModelScope.launch {
            // Cached cards render before any network call; an empty cache skips straight to the
            // backend load.
            val cached = cache.loadPage(session.studentId)
            if (cached.isNotEmpty()) {
                _state.value = FeedReducer.reduce(_state.value, FeedEvent.LoadedPage(cached, fromCache = true))
            }
            loadNext()
        }
    }

    fun loadNext() {
        // Guards against overlapping loads; a second call while one is in flight is dropped, not
        // queued.
        if (_state.value.status == FeedStatus.Loading) return
        _state.value = FeedReducer.reduce(_state.value, FeedEvent.Loading)
        viewModelScope.launch {
            flush() // push pending answers/saves before fetching more (also the retry path)
            // Ids already on screen, including cached ones, are sent as exclusions so the next
            // page holds no duplicates.
            val exclude = _state.value.cards.map { it.id }
            when (val r = controller.load(session, FEED_PAGE_SIZE, exclude)) {
                is FeedLoadResult.Loaded -> {
                    // The controller may return a refreshed session; keep it so later loads and
                    // posts use the newest one.
                    session = r.session
                    _state.value = FeedReducer.reduce(_state.value, FeedEvent.LoadedPage(r.cards, fromCache = false))
                    // Cache only the most recent 30 cards (bounded): never the whole session.
                    cache.savePage(session.studentId, _state.value.cards.takeLast(30))
                }
                FeedLoadResult.SessionExpired -> onExpired()
                is FeedLoadResult.Error ->
                    _state.value = FeedReducer.reduce(_state.value, FeedEvent.LoadFailed(r.message))
            }
        }
    }

    fun answer(card: FeedCard.Quiz, chosenIndex: Int) {
        // Only the first answer per quiz counts; repeat taps change neither state nor the outgoing
        // queue.
        if (_state.value.answers.containsKey(card.id)) return // one shot
        _state.value = FeedReducer.reduce(_state.value, FeedEvent.Answered(card.id, chosenIndex))
        enqueue(OutgoingInteraction("answer", card.id, chosenIndex = chosenIndex))
    }

    fun toggleSave(itemId: String) {
        // Direction is decided from the current saved set, so each tap flips it and queues the
        // matching "save" or "unsave".
        val willSave = itemId !in _state.value.saved
        _state.value = FeedReducer.reduce(_state.value, FeedEvent.SaveToggled(itemId, willSave))
        enqueue(OutgoingInteraction(if (willSave) "save" else "unsave", itemId))
    }

    // Reaction to a card. Optimistic + batched like other interactions.
    fun react(itemId: String, reaction: String) {
        _state.value = FeedReducer.reduce(_state.value, FeedEvent.Reacted(itemId, reaction))
        enqueue(OutgoingInteraction("react", itemId, reaction = reaction))
    }

    /** A card was seen. Batched like other interactions. */
    fun markSeen(itemId: String) {
        // Seen marks are queued but do not touch the reduced state.
        enqueue(OutgoingInteraction("seen", itemId))
    }

    /** Flush pending interactions now. */
    fun flushNow() {
        viewModelScope.launch { flush() }
    }

    private fun enqueue(ev: OutgoingInteraction) {
        pending += ev
    }

    private suspend fun flush() {
        if (pending.isEmpty()) return
        // Snapshot then clear before the suspending post, so interactions enqueued while the
        // request is in flight land in the fresh list and are not lost or sent twice.
        val batch = pending.toList()
        pending.clear()
        when (val r = controller.post(session, batch)) {
            is FeedPostResult.Posted -> session = r.session
            FeedPostResult.SessionExpired -> onExpired()
            // Re-queue on failure so offline/error doesn't drop answers+saves — they
            // retry on the next flush.
            is FeedPostResult.Error -> pending.addAll(0, batch)
        }
    }
}
