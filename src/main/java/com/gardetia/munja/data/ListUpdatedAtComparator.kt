package com.gardetia.munja.data

import kotlin.comparisons.compareValues

/** Orders rows newest first by updatedAt. */
internal class ListUpdatedAtComparator : java.util.Comparator<com.gardetia.munja.data.FileNotesCache.SRow> {
        /**
         * Arguments are swapped, so a larger updatedAt sorts first; equal timestamps compare as 0.
         */
        override fun compare(a: com.gardetia.munja.data.FileNotesCache.SRow, b: com.gardetia.munja.data.FileNotesCache.SRow) =
            compareValues(b.updatedAt, a.updatedAt)
    }
