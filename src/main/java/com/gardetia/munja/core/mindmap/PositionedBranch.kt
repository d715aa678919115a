package com.gardetia.munja.core.mindmap

/**
 * A branch laid out on the radial canvas plus its leaves. [pos] is the branch's position;
 * [angleDeg] is the direction from the center it radiates.
 */
internal data class PositionedBranch(
    val branch: Branch,
    val index: Int,
    val angleDeg: Float,
    val pos: NodePos,
    val leaves: List<PositionedLeaf>,
)
