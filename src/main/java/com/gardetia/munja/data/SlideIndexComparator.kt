package com.gardetia.munja.data

import com.gardetia.munja.core.slides.Slide
import kotlin.comparisons.compareValues

/**
 * Ascending by index; slides with equal index compare as equal.
 */
private class SlideIndexComparator : java.util.Comparator<Slide> {
    override fun compare(a: Slide, b: Slide): Int = compareValues(a.index, b.index)
}
