package com.gardetia.munja.data

import com.gardetia.munja.core.notes.NotePage

/** Orders pages by ascending index. */
class NotePageIndexComparator : Comparator<NotePage> {
        /**
         * Lower index sorts first; duplicate indices compare equal, so the sort decides their
         * order.
         */
        override fun compare(a: NotePage, b: NotePage) = compareValues(a.index, b.index)
    }
