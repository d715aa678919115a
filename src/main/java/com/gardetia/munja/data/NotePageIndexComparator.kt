package com.gardetia.munja.data

import com.gardetia.munja.core.notes.NotePage
import kotlin.comparisons.compareValues

/** Orders pages by ascending index. */
class NotePageIndexComparator : java.util.Comparator<NotePage> {
        /**
         * Lower index sorts first; duplicate indices compare equal, so the sort decides their
         * order.
         */
        override fun compare(a: NotePage, b: NotePage) = compareValues(a.index, b.index)
    }
