package com.gardetia.munja.core.slides.layout

/** Orders [SlideLabelBox]es by [SlideLabelBox.revealIndex], ascending. */
class SlideLabelBoxRevealComparator<T> : Comparator<T> {
    /**
     * Casts each argument to SlideLabelBox, so comparing any other type throws ClassCastException;
     * equal reveal indices compare as 0.
     */
    override fun compare(a: T, b: T): Int =
        compareValues(
            (a as SlideLabelBox).revealIndex,
            (b as SlideLabelBox).revealIndex,
        )
}
