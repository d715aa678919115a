package com.gardetia.munja.core.mindmap

/** What the user is acting on: the topic, a branch, or a leaf. */
sealed interface Selection {
    data object Center : Selection
    data class BranchSel(val branchIndex: Int) : Selection
    /**
     * leafIndex counts within its branch, so both indices are needed.
     */
    data class LeafSel(val branchIndex: Int, val leafIndex: Int) : Selection
}
