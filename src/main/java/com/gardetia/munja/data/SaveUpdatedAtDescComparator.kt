/*
 * Puts rows with a larger updatedAt first by passing b's value to compareValues before a's.
 */
package com.gardetia.munja.data

private class SaveUpdatedAtDescComparator : Comparator<FileSlidesCache.SRow> {
    override fun compare(
        a: FileSlidesCache.SRow,
        b: FileSlidesCache.SRow,
    ): Int = compareValues(b.updatedAt, a.updatedAt)
}
