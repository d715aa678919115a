package com.gardetia.munja.data

import kotlin.comparisons.compareValues

/** Orders rows newest first by updatedAt. */
internal class SaveUpdatedAtComparator : java.util.Comparator<com.gardetia.munja.data.FileNotesCache.SRow> {
        /**
         * b is compared before a, which reverses the order; ties on updatedAt compare equal.
         */
        override fun compare(a: com.gardetia.munja.data.FileNotesCache.SRow, b: com.gardetia.munja.data.FileNotesCache.SRow) =
            compareValues(b.updatedAt, a.updatedAt)
    }
