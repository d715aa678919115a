/*
 * Orders FileSlidesCache rows newest updatedAt first, because compareValues gets b before a.
 */
package com.gardetia.munja.data

private class ListUpdatedAtDescComparator :
    Comparator<FileSlidesCache.SRow> {
    override fun compare(
        a: FileSlidesCache.SRow,
        b: FileSlidesCache.SRow,
    ): Int = compareValues(b.updatedAt, a.updatedAt)
}
