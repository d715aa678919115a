/*
 * Checks the PrintRanges helpers: pagesIn clips, merges and flattens ranges, runsOf turns indices
 * back into runs, and isWholeDocument tests whether a selection covers every page.
 */
package com.gardetia.munja.core.notes

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PrintRangesTest {
    @Test fun rangesAreClippedMergedAndRunTogetherAgain() {
        assertEquals(listOf(0, 1, 2), PrintRanges.pagesIn(emptyList(), 3))
        // -2..1 clips to 0..1, it overlaps 1..3, 4..MAX clips to 4, and the reversed 5..2 adds
        // nothing, giving 0..4.
        assertEquals(listOf(0, 1, 2, 3, 4), PrintRanges.pagesIn(listOf(-2..1, 1..3, 4..Int.MAX_VALUE, 5..2), 5))
        assertEquals(emptyList<Int>(), PrintRanges.pagesIn(listOf(0..1), 0))
        // The indices are sorted, the duplicate 2 and the negative -1 are dropped, and what is
        // left splits into 1..3 and 7..7.
        assertEquals(listOf(1..3, 7..7), PrintRanges.runsOf(listOf(3, 1, 2, 2, 7, -1)))
        assertTrue(PrintRanges.isWholeDocument(listOf(2, 0, 1), 3))
        assertFalse(PrintRanges.isWholeDocument(listOf(0, 1), 3))
    }
}
