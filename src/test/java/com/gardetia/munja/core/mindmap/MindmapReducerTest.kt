/*
 * Tests MindmapReducer, a pure step from MindmapState and MindmapEvent to the next state. It
 * covers loading a map, going back to topic input, collapsing branches, selection, zoom and pan.
 * Collapsed branches are tracked as a set of branch indices, zoom is clamped, and pan offsets
 * accumulate.
 */
package com.gardetia.munja.core.mindmap

import org.junit.Assert.assertEquals
import org.junit.Test

class MindmapReducerTest {
    /**
     * The map has three empty branches, so CollapseAll on it collapses indices 0, 1 and 2.
     */
    private val map = MindMap("Light", null, List(3) { Branch(Category.IDEA, "B$it", null, emptyList()) })

    @Test fun loadingAMapResetsTheViewAndBackKeepsOnlyTheTopic() {
        val busy = MindmapState(
            topic = "Light", selected = Selection.Center, collapsed = setOf(1), zoom = 2f, panX = 5f, panY = 6f,
        )
        // Generating then Loaded, applied to a state with a selection, a collapse, zoom 2 and pan
        // (5, 6), leaves only status Ready, the topic and the map, with everything else back at
        // defaults.
        val loaded = MindmapReducer.reduce(MindmapReducer.reduce(busy, MindmapEvent.Generating), MindmapEvent.Loaded(map))
        assertEquals(MindmapState(status = MindmapStatus.Ready, topic = "Light", map = map), loaded)
        assertEquals(MindmapStatus.OutOfScope("No"), MindmapReducer.reduce(loaded, MindmapEvent.WentOutOfScope("No")).status)
        // BackToInput drops the map and the whole view and keeps only the topic.
        assertEquals(MindmapState(topic = "Light"), MindmapReducer.reduce(busy.copy(map = map), MindmapEvent.BackToInput))
    }

    @Test fun collapseSelectionAndZoom() {
        val ready = MindmapReducer.reduce(MindmapState(), MindmapEvent.Loaded(map))
        val folded = MindmapReducer.reduce(ready, MindmapEvent.ToggleCollapse(1))
        assertEquals(setOf(1), folded.collapsed)
        // Toggling the same index twice removes it again.
        assertEquals(emptySet<Int>(), MindmapReducer.reduce(folded, MindmapEvent.ToggleCollapse(1)).collapsed)
        assertEquals(setOf(0, 1, 2), MindmapReducer.reduce(folded, MindmapEvent.CollapseAll).collapsed)
        // CollapseAll with no map loaded collapses nothing, because the indices come from the
        // map's branches.
        assertEquals(emptySet<Int>(), MindmapReducer.reduce(MindmapState(), MindmapEvent.CollapseAll).collapsed)
        assertEquals(emptySet<Int>(), MindmapReducer.reduce(folded, MindmapEvent.ExpandAll).collapsed)
        val leaf = Selection.LeafSel(2, 0)
        assertEquals(leaf, MindmapReducer.reduce(ready, MindmapEvent.SelectionChanged(leaf)).selected)
        // ZoomTo clamps into 0.5..3, so 9 becomes 3 and 0.1 becomes 0.5.
        assertEquals(3f, MindmapReducer.reduce(ready, MindmapEvent.ZoomTo(9f)).zoom)
        assertEquals(0.5f, MindmapReducer.reduce(ready, MindmapEvent.ZoomTo(0.1f)).zoom)
        // PanBy adds to the current offsets, so (3, 4) then (1, 1) gives (4, 5).
        val panned = MindmapReducer.reduce(MindmapReducer.reduce(ready, MindmapEvent.PanBy(3f, 4f)), MindmapEvent.PanBy(1f, 1f))
        assertEquals(4f to 5f, panned.panX to panned.panY)
    }
}
