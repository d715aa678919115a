package com.gardetia.munja.core.mindmap

/** A generated mind map: the [topic] in the centre and its [branches] around it. */
data class MindMap(
    val topic: String,
    val subtitle: String?,
    val branches: List<Branch>,
)

/** One arm of the map; [category] picks its colour. */
data class Branch(
    val category: Category,
    val label: String,
    val detail: String?,
    val leaves: List<Leaf>,
)

/** A leaf at the end of a branch. */
data class Leaf(
    val label: String,
    val detail: String?,
)

/** The kinds of branch the gateway sends, by their upper-cased wire names. */
enum class Category { STRUCTURE, PERSON, EVENT, CAUSE, OUTCOME, IDEA }

/** Where the mind-map screen is. */
sealed interface MindmapStatus {
    data object Input : MindmapStatus
    data object Loading : MindmapStatus
    data object Ready : MindmapStatus
    data class OutOfScope(val message: String) : MindmapStatus
    data class Error(val message: String) : MindmapStatus
}

/** A node's centre on the layout canvas. */
data class NodePos(val x: Float, val y: Float)

/** How far the content reaches from the canvas centre in each direction. */
data class ContentExtent(val left: Float, val right: Float, val up: Float, val down: Float)
