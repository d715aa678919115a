package com.gardetia.munja.data

/** Orders rows newest first by updatedAt. */
internal class SaveUpdatedAtComparator : Comparator<FileNotesCache.SRow> {
        /**
         * b is compared before a, which reverses the order; ties on updatedAt compare equal.
         */
        override fun compare(a: FileNotesCache.SRow, b: FileNotesCache.SRow) =
            compareValues(b.updatedAt, a.updatedAt)
    }
