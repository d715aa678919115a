/*
 * Sorts slides by ascending index, and equal indexes compare as zero.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.slides.Slide

private class SlideIndexComparator : Comparator<Slide> {
    override fun compare(a: Slide, b: Slide): Int = compareValues(a.index, b.index)
}
