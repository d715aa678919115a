package com.gardetia.munja.ui.mindmap

import androidx.compose.runtime.Composable
import com.gardetia.munja.core.mindmap.MindMap
import com.gardetia.munja.core.mindmap.MindmapLayout
import com.gardetia.munja.core.mindmap.Selection

@Composable
internal fun RadialMapContent(
    map: MindMap,
    selected: Selection?,
    vm: MindmapViewModel,
    layout: MindmapLayout,
    collapsed: Set<Int>,
) {
    // Draw order: central first, then, per branch, its hub followed by its leaves (leaves only when expanded).
    CentralNode(map, selected, vm)
    // Collapsed branches still draw their hub, which is passed the collapsed flag; only their
    // leaves are skipped.
    layout.branches.forEach { b ->
        BranchNode(b, b.index in collapsed, selected, vm)
        // Leaves are drawn after their hub, so they appear on top of it.
        if (b.index !in collapsed) b.leaves.forEach { l -> LeafNode(b, l, selected, vm) }
    }
}
