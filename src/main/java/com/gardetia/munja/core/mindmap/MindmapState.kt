package com.gardetia.munja.core.mindmap

/**
 * Pure data for the mind map.
 */
data class MindmapState(
    val status: MindmapStatus = MindmapStatus.Input,
    val topic: String = "",
    val map: MindMap? = null,
    val selected: Selection? = null,
    val collapsed: Set<Int> = emptySet(), // branches folded in the list
    val zoom: Float = 1f,
    val panX: Float = 0f,
    val panY: Float = 0f,
)
