/*
 * Defines the closed set of mindmap screen events: topic input, generation outcomes (loaded,
 * failed, out of scope), branch collapsing, and panning, zooming and selection. Being sealed, a
 * `when` over it can be exhaustive.
 */
package com.gardetia.munja.core.mindmap

internal sealed interface MindmapEvent {
    data class TopicChanged(val text: String) : MindmapEvent
    data object Generating : MindmapEvent
    data class Loaded(val map: MindMap) : MindmapEvent
    data class Failed(val message: String) : MindmapEvent
    data class WentOutOfScope(val message: String) : MindmapEvent
    data object BackToInput : MindmapEvent
    data class ToggleCollapse(val branchIndex: Int) : MindmapEvent
    data object ExpandAll : MindmapEvent
    data object CollapseAll : MindmapEvent
    /**
     * Carries a relative offset, unlike the absolute level in ZoomTo.
     */
    data class PanBy(val dx: Float, val dy: Float) : MindmapEvent
    /** Absolute zoom level. */
    data class ZoomTo(val zoom: Float) : MindmapEvent
    /** Resets the view. */
    data object ResetView : MindmapEvent
    /** Current selection, or null when nothing is selected. */
    data class SelectionChanged(val selection: Selection?) : MindmapEvent
}
