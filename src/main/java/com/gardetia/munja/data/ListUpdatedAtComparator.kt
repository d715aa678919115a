package com.gardetia.munja.data

/** Orders rows newest first by updatedAt. */
internal class ListUpdatedAtComparator : Comparator<FileNotesCache.SRow> {
        /**
         * Arguments are swapped, so a larger updatedAt sorts first; equal timestamps compare as 0.
         */
        override fun compare(a: FileNotesCache.SRow, b: FileNotesCache.SRow) =
            compareValues(b.updatedAt, a.updatedAt)
    }
