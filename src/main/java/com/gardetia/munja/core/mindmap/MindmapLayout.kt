package com.gardetia.munja.core.mindmap

/**
 * The positioned view-model the canvas renders: the [center] node and its positioned [branches].
 */
internal data class MindmapLayout(
    val center: NodePos,
    val branches: List<PositionedBranch>,
)
