/*
 * Holds the mindmap screen state and passes each user action through MindmapReducer, replacing the
 * state flow's value with the result. generate marks the state as generating, then asynchronously
 * asks the controller for a map. On success it adopts the returned session, loads the map into
 * state, saves it to the cache and reloads the library list. The library is first filled at
 * construction, and openSaved reads only from the cache. Because session is mutable, later calls
 * use whichever session the last successful generation returned.
 */
package com.gardetia.munja.ui.mindmap

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gardetia.munja.core.mindmap.MindmapController
import com.gardetia.munja.core.mindmap.MindmapEvent
import com.gardetia.munja.core.mindmap.MindmapReducer
import com.gardetia.munja.core.mindmap.MindmapResult
import com.gardetia.munja.core.mindmap.MindmapState
import com.gardetia.munja.core.mindmap.Selection
import com.gardetia.munja.core.ports.MindmapCache
import com.gardetia.munja.core.ports.SavedMindmap
import com.gardetia.munja.core.session.Session
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** UI state holder for the Mindmap feature (thin over [MindmapReducer]). */
class MindmapViewModel(
    private val controller: MindmapController,
    private val cache: MindmapCache,
    private var session: Session,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val onExpired: () -> Unit,
) : ViewModel() {
    // Each action method replaces this value with the reducer's output for the current value; only
    // reset bypasses the reducer.
    private val _state = MutableStateFlow(MindmapState())
    val state: StateFlow<MindmapState> = _state

    /** Past mindmaps for this student. */
    private val _library = MutableStateFlow<List<SavedMindmap>>(emptyList())
    val library: StateFlow<List<SavedMindmap>> = _library

    init {
        // Runs asynchronously, so library stays an empty list until the cache answers.
        viewModelScope.launch { _library.value = cache.list(session.studentId) }
    }

    fun onTopicChanged(text: String) { _state.value = MindmapReducer.reduce(_state.value, MindmapEvent.TopicChanged(text)) }

    fun generate(topic: String) {
        // Blank or whitespace-only topics are ignored and leave state untouched.
        if (topic.isBlank()) return
        // The topic is written into state before the Generating event so retry can reuse it.
        _state.value = MindmapReducer.reduce(_state.value.copy(topic = topic), MindmapEvent.Generating)
        viewModelScope.launch {
            when (val r = controller.generate(session, topic)) {
                is MindmapResult.Ready -> {
                    // Later calls and the cache key below use this returned session instead of the
                    // original.
                    session = r.session
                    _state.value = MindmapReducer.reduce(_state.value, MindmapEvent.Loaded(r.map))
                    cache.save(session.studentId, r.map, nowMillis())
                    // Listing again after saving makes the new map appear in library.
                    _library.value = cache.list(session.studentId)
                }
                is MindmapResult.OutOfScope -> _state.value = MindmapReducer.reduce(_state.value, MindmapEvent.WentOutOfScope(r.message))
                is MindmapResult.Error -> _state.value = MindmapReducer.reduce(_state.value, MindmapEvent.Failed(r.message))
                // State is not reduced here; only the onExpired callback runs.
                MindmapResult.SessionExpired -> onExpired()
            }
        }
    }

    /** Re-open a saved mindmap from the cache (no API call). */
    fun openSaved(id: String) {
        viewModelScope.launch {
            // A missing cache entry leaves state unchanged.
            val m = cache.load(session.studentId, id) ?: return@launch
            _state.value = MindmapReducer.reduce(_state.value, MindmapEvent.Loaded(m))
        }
    }

    // Uses the topic held in state, so a blank one makes generate return without doing anything.
    fun retry() = generate(_state.value.topic)
    fun backToInput() { _state.value = MindmapReducer.reduce(_state.value, MindmapEvent.BackToInput) }
    // Builds a fresh default state instead of sending an event through the reducer.
    fun reset() { _state.value = MindmapState() }
    fun select(sel: Selection) { _state.value = MindmapReducer.reduce(_state.value, MindmapEvent.SelectionChanged(sel)) }
    fun toggleCollapse(i: Int) { _state.value = MindmapReducer.reduce(_state.value, MindmapEvent.ToggleCollapse(i)) }
    fun collapseAll() { _state.value = MindmapReducer.reduce(_state.value, MindmapEvent.CollapseAll) }
    fun expandAll() { _state.value = MindmapReducer.reduce(_state.value, MindmapEvent.ExpandAll) }
    fun zoomTo(z: Float) { _state.value = MindmapReducer.reduce(_state.value, MindmapEvent.ZoomTo(z)) }
    fun panBy(dx: Float, dy: Float) { _state.value = MindmapReducer.reduce(_state.value, MindmapEvent.PanBy(dx, dy)) }
    fun resetView() { _state.value = MindmapReducer.reduce(_state.value, MindmapEvent.ResetView) }
}
