package com.gardetia.munja.core.slides.layout

/** Orders [SlideLabelBox]es by [SlideLabelBox.revealIndex], ascending. */
class SlideLabelBoxRevealComparator : Comparator<SlideLabelBox> {
    /**
     * Equal reveal indices compare as 0.
     */
    override fun compare(a: SlideLabelBox, b: SlideLabelBox): Int =
        compareValues(
            a.revealIndex,
            b.revealIndex,
        )
}
