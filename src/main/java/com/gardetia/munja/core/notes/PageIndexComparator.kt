/*
 * Sorts note pages by ascending index, with equal indices comparing as equal.
 */
package com.gardetia.munja.core.notes

internal class PageIndexComparator : Comparator<NotePage> {
    override fun compare(o1: NotePage, o2: NotePage): Int = compareValues(o1.index, o2.index)
}
