/*
 * Tests MindmapLayoutEngine.layout and contentExtent. layout places a MindMap's branches at angles
 * around (CX, CY) and stacks each branch's leaves in a column. contentExtent measures how far the
 * laid-out content reaches from the centre. One shared layout of four branches, with 1, 4, 2 and 3
 * leaves, is used throughout. Each laid-out branch and leaf keeps its input position in its index
 * field.
 */
package com.gardetia.munja.core.mindmap

import com.gardetia.munja.core.mindmap.MindmapLayoutEngine.BRANCH_HH
import com.gardetia.munja.core.mindmap.MindmapLayoutEngine.CX
import com.gardetia.munja.core.mindmap.MindmapLayoutEngine.CY
import com.gardetia.munja.core.mindmap.MindmapLayoutEngine.LEAF_HH
import com.gardetia.munja.core.mindmap.MindmapLayoutEngine.LEAF_HW
import com.gardetia.munja.core.mindmap.MindmapLayoutEngine.LEAF_PITCH
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MindmapLayoutEngineTest {
    /**
     * Builds a branch with the given number of leaves, named L0 up to L(n-1).
     */
    private fun branch(leaves: Int) = Branch(Category.IDEA, "B", null, List(leaves) { Leaf("L$it", null) })
    private val layout = MindmapLayoutEngine.layout(MindMap("T", null, listOf(branch(1), branch(4), branch(2), branch(3))))

    @Test fun busiestBranchesTakeTheHorizontalAnglesAndKeepTheirIndex() {
        // Four branches use 0, 60, 180, 240; the 4- and 3-leaf branches take 0 and 180.
        assertEquals(listOf(240f, 0f, 60f, 180f), layout.branches.map { it.angleDeg })
        // Indices follow input order even though the angles were handed out by leaf count, so
        // entries still map back to their source branches.
        assertEquals(listOf(0, 1, 2, 3), layout.branches.map { it.index })
        assertEquals(listOf(0, 1, 2, 3), layout.branches[1].leaves.map { it.leafIndex })
        // isHorizontal works modulo 360, so -180 and 360 count like 180 and 0, while 60 does not.
        assertTrue(MindmapLayoutEngine.isHorizontal(-180f))
        assertTrue(MindmapLayoutEngine.isHorizontal(360f))
        assertFalse(MindmapLayoutEngine.isHorizontal(60f))
    }

    @Test fun leavesStackInAColumnClearOfTheirBranch() {
        // A horizontal arm puts its leaf column at the fixed 466 and centres it on the arm.
        val east = layout.branches[1]
        // The 4-leaf branch at angle 0 sits 248 right of centre on the centre's y. Its leaves are
        // offset by -1.5, -0.5, 0.5 and 1.5 pitches, which centres the column on the arm.
        assertEquals(NodePos(CX + 248f, CY), east.pos)
        east.leaves.forEachIndexed { i, leaf -> assertEquals(NodePos(CX + 466f, CY + (i - 1.5f) * LEAF_PITCH), leaf.pos) }
        // The 3-leaf branch at 180 mirrors the east column at CX - 466.
        assertEquals(CX - 466f, layout.branches[3].leaves[0].pos.x, 0.01f)
        // A slanted arm pushes its column out until the nearest leaf clears the branch box by 24.
        val down = layout.branches[2]
        assertEquals(24f, (down.leaves.first().pos.y - LEAF_HH) - (down.pos.y + BRANCH_HH), 0.01f)
        // Every leaf of the slanted branch shares one x.
        assertEquals(1, down.leaves.map { it.pos.x }.distinct().size)
        // For the arm at 240 the column sits above the branch, so the 24 gap runs from the last
        // leaf down to the branch box.
        val up = layout.branches[0]
        assertEquals(24f, (up.pos.y - BRANCH_HH) - (up.leaves.last().pos.y + LEAF_HH), 0.01f)
    }

    @Test fun extentStartsFromTheCentreBubbleAndReachesTheOuterLeaves() {
        val empty = MindmapLayoutEngine.contentExtent(MindmapLayoutEngine.layout(MindMap("T", null, emptyList())))
        // With no branches the extent is only the centre bubble, which gives 118 on the two
        // horizontal sides and 58 on the other two.
        assertEquals(ContentExtent(118f, 118f, 58f, 58f), empty)
        val extent = MindmapLayoutEngine.contentExtent(layout)
        // Both sides reach the leaf columns at 466 plus LEAF_HW, which shows the extent is
        // measured outward from the centre.
        assertEquals(466f + LEAF_HW, extent.right, 0.01f)
        assertEquals(466f + LEAF_HW, extent.left, 0.01f)
    }
}
