/*
 * Folds each event into a new MindmapState through copy, so only the fields an event names change.
 * Loaded installs a fresh map and clears selection, collapsed branches and view, while BackToInput
 * rebuilds the state from defaults and keeps only the topic.
 */
package com.gardetia.munja.core.mindmap

/** Pure reducer: folds an intent into the next [MindmapState]. No IO, no time — trivially testable. */
internal object MindmapReducer {

  fun reduce(state: MindmapState, event: MindmapEvent): MindmapState = when (event) {
    is MindmapEvent.TopicChanged -> state.copy(topic = event.text)

    // Only the status moves to Loading, so the previous map, selection and view stay in the state
    // while generation runs.
    MindmapEvent.Generating -> state.copy(status = MindmapStatus.Loading)

    is MindmapEvent.Loaded -> state.copy(
      status = MindmapStatus.Ready,
      map = event.map, selected = null, collapsed = emptySet(),
      zoom = 1f, panX = 0f, panY = 0f,
    )

    is MindmapEvent.WentOutOfScope -> state.copy(status = MindmapStatus.OutOfScope(event.message))

    is MindmapEvent.Failed -> state.copy(status = MindmapStatus.Error(event.message))

    is MindmapEvent.SelectionChanged -> state.copy(selected = event.selection)

    is MindmapEvent.ToggleCollapse ->
      state.copy(collapsed = if (event.branchIndex in state.collapsed) state.collapsed - event.branchIndex else state.collapsed + event.branchIndex)

    // With no map loaded this yields an empty set; with five branches it collapses indices 0
    // through 4.
    MindmapEvent.CollapseAll ->
      state.copy(collapsed = state.map?.let { it.branches.indices.toSet() } ?: emptySet())

    MindmapEvent.ExpandAll -> state.copy(collapsed = emptySet())

    is MindmapEvent.ZoomTo -> state.copy(zoom = event.zoom.coerceIn(0.5f, 3f))

    is MindmapEvent.PanBy -> state.copy(panX = state.panX + event.dx, panY = state.panY + event.dy)

    // Unlike Loaded, this keeps the selection and collapsed branches and resets only zoom and pan.
    MindmapEvent.ResetView -> state.copy(zoom = 1f, panX = 0f, panY = 0f)

    // Back to input: keep the topic, reset everything else.
    MindmapEvent.BackToInput -> MindmapState(status = MindmapStatus.Input, topic = state.topic)
  }
}
