package com.gardetia.munja.core.mindmap

/** A leaf on the radial canvas; [leafIndex] indexes back into its [Branch.leaves]. */
internal data class PositionedLeaf(val leaf: Leaf, val leafIndex: Int, val pos: NodePos)
