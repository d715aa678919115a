package com.gardetia.munja.core.mindmap

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Geometry layout for the hand-drawn mindmap canvas.
 *
 * All functions are pure (no mutable state, no Android dependencies) so they
 * are unit-testable without a device or emulator.
 */
internal object MindmapLayoutEngine {

  /** Canvas layout constants (single source of truth for renderer + hit/fit). */
  private const val RB = 248f // distance from centre to branch centres
  private const val GAP = 24f // clearance between branch box and its innermost leaf box
  private const val RC_HORIZONTAL = 466f // centre→leaf-centre distance for a horizontal-side branch

  internal const val CX: Float = 640f
  internal const val CY: Float = 408f
  internal const val BRANCH_HW = 100f // branch halfW
  internal const val BRANCH_HH: Float = 34f
  internal const val BRANCH_MAX_W = 200f
  internal const val LEAF_HW: Float = 92f
  internal const val LEAF_HH: Float = 32f
  internal const val LEAF_MAX_W = 184f
  internal const val LEAF_PITCH: Float = 70f // vertical spacing between sibling leaf centres
  internal const val CENTRAL_HW: Float = 118f // centre-bubble halfW
  internal const val CENTRAL_HH: Float = 58f
  internal const val CENTRAL_MAX_W = 236f

  /** Branch angle table: degrees, y-axis points down. */
  private fun anglesFor(n: Int): List<Float> = when (n) {
    4 -> listOf(0f, 60f, 180f, 240f)
    5 -> listOf(0f, 60f, 180f, 240f, 300f)
    6 -> listOf(-60f, 0f, 60f, 120f, 180f, 240f)
    else -> (0 until n).map { -60f + it * (360f / n) }
  }

  /** True when [deg] (normalised to [0,360)) exits horizontally (0° or 180°). */
  internal fun isHorizontal(deg: Float): Boolean {
    // Double modulo maps negatives into [0,360), so -180 compares equal to 180. The check is exact
    // float equality, so only table values that are exactly 0 or 180 count.
    val a = ((deg % 360f) + 360f) % 360f
    return a == 0f || a == 180f
  }

  // Branches with the most leaves are paired with the horizontal angles first.
  fun layout(map: MindMap): MindmapLayout {
    val nb = map.branches.size
    val angles = anglesFor(nb)

    // Index order is used instead of sorting the branches, so leaf counts decide which branch gets
    // an exit angle while each branch keeps its original index bi.
    val branchOrder = map.branches.indices.sortedByDescending { map.branches[it].leaves.size }
    // The sort is stable, so horizontal angles come first and otherwise keep table order; the
    // busiest branches therefore take 0° and 180°.
    val angleOrder = angles.indices.sortedByDescending { isHorizontal(angles[it]) }
    val branchAngle = HashMap<Int, Float>()
    branchOrder.forEachIndexed { i, b -> branchAngle[b] = angles[angleOrder[i]] }

    // Leaves stack vertically around their column. Horizontal-side arms use a fixed
    // offset; the others push the column out far enough to clear the branch box by GAP.
    return MindmapLayout(
      center = NodePos(CX, CY),
      branches = map.branches.mapIndexed { bi, br ->
        val deg = branchAngle.getValue(bi)
        val rad = Math.toRadians(deg.toDouble())
        val cosA = cos(rad).toFloat()
        val sinA = sin(rad).toFloat()
        val px = CX + cosA * RB
        val py = CY + sinA * RB
        val nl = br.leaves.size
        val spread = LEAF_PITCH * ((nl - 1) / 2f)
        val rc = if (isHorizontal(deg)) {
          RC_HORIZONTAL
        } else {
          (spread + BRANCH_HH + LEAF_HH + GAP) / abs(sinA).coerceAtLeast(0.34f) + RB
        }
        val vx = CX + cosA * rc
        val vy = CY + sinA * rc
        val leaves = br.leaves.mapIndexed { li, lf ->
          PositionedLeaf(leaf = lf, leafIndex = li, pos = NodePos(vx, vy + (li - (nl - 1) / 2f) * LEAF_PITCH))
        }
        PositionedBranch(branch = br, index = bi, angleDeg = deg, pos = NodePos(px, py), leaves = leaves)
      },
    )
  }

  /**
   * Returns the largest reach from the canvas centre in each direction. It starts from the central
   * bubble, so an empty map still has a nonzero extent.
   */
  fun contentExtent(layout: MindmapLayout): ContentExtent {
    var maxL = CENTRAL_HW
    var maxR = CENTRAL_HW
    var maxU = CENTRAL_HH
    var maxD = CENTRAL_HH
    fun acc(p: NodePos, hw: Float, hh: Float) {
      maxL = max(maxL, CX - (p.x - hw))
      maxR = max(maxR, (p.x + hw) - CX)
      maxU = max(maxU, CY - (p.y - hh))
      maxD = max(maxD, (p.y + hh) - CY)
    }
    for (pb in layout.branches) {
      acc(pb.pos, BRANCH_HW, BRANCH_HH)
      for (pl in pb.leaves) acc(pl.pos, LEAF_HW, LEAF_HH)
    }
    return ContentExtent(maxL, maxR, maxU, maxD)
  }
}
