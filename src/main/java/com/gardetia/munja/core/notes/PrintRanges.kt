package com.gardetia.munja.core.notes

/**
 * Notes "what to print" — a range spec is a list of page-index ranges and the pick is its
 * expanded page set. Pure functions, no Compose or Android types.
 */
object PrintRanges {
    /**
     * The expanded, sorted page-index set a list of ranges names, clipped to [0, pageCount).
     * An empty list means everything; a non-positive [pageCount] gives an empty list.
     */
    fun pagesIn(ranges: List<IntRange>, pageCount: Int): List<Int> {
        // A zero or negative count returns empty before the empty-range rule, so no ranges on no
        // pages never yields page 0.
        if (pageCount <= 0) return emptyList()
        val last = pageCount - 1
        if (ranges.isEmpty()) return (0..last).toList()
        val picked = sortedSetOf<Int>()
        for (range in ranges) {
            // Reversed ranges such as 5..2 hold no pages and are dropped instead of swapped.
            if (range.first > range.last) continue
            val start = range.first.coerceAtLeast(0)
            val end = range.last.coerceAtMost(last)
            // The sorted set removes overlaps, so 0..3 and 2..5 give 0 to 5 once each; a range
            // wholly outside the pages adds nothing.
            for (i in start..end) picked.add(i)
        }
        return picked.toList()
    }

    /**
     * The minimal range runs naming exactly the non-negative [positions]. Empty for an
     * empty set.
     */
    fun runsOf(positions: List<Int>): List<IntRange> {
        // Duplicates and negatives go first, so [3, 1, 2, 2, 7] becomes 1..3 and 7..7.
        val sorted = positions.filter { it >= 0 }.distinct().sorted()
        if (sorted.isEmpty()) return emptyList()
        val out = mutableListOf<IntRange>()
        var start = sorted.first()
        var end = start
        for (position in sorted.drop(1)) {
            if (position == end + 1) {
                end = position
            } else {
                out.add(start..end)
                start = position
                end = position
            }
        }
        // The last run is still open when the loop ends and has to be closed here.
        out.add(start..end)
        return out
    }

    /** Whether a marked set covers every page of a [pageCount]-page document. */
    fun isWholeDocument(positions: List<Int>, pageCount: Int): Boolean =
        pageCount > 0 && positions.size == pageCount && positions.toSet() == (0 until pageCount).toSet()
}
