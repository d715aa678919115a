package com.gardetia.munja.core.slides

import com.gardetia.munja.core.notes.PrintRanges

/**
 * Where a print summary's page ranges land inside a deck; for a deck each page
 * is one printable slide.
 */
object SlidePrintRanges {

    /** The printable slides, in order — asides stay off the table. */
    fun printableSlides(deck: SlideDeck): List<Slide> = deck.livingSlides

    /**
     * Counts living slides only, so asides never add a printed page.
     */
    fun pageCount(deck: SlideDeck): Int = printableSlides(deck).size

    /**
     * The slides that [ranges] put on paper, in turn. Pages outside the deck are skipped.
     */
    fun slidesIn(deck: SlideDeck, ranges: List<IntRange>): List<Slide> {
        val printable = printableSlides(deck)
        // Pages are zero-based positions among living slides; getOrNull drops any page past the
        // end rather than throwing.
        return PrintRanges.pagesIn(ranges, printable.size).mapNotNull { page -> printable.getOrNull(page) }
    }

    /** Where a slide sits among the printable ones, counted from zero, or null if absent. */
    fun positionOf(deck: SlideDeck, slideIndex: Int): Int? =
        printableSlides(deck).indexOfFirst { it.index == slideIndex }.takeIf { it >= 0 }

    /** Running seconds at which each printable slide comes up. */
    fun cumulativeSeconds(deck: SlideDeck): List<Int> {
        // Each entry is the time before that slide starts: seconds 60, 90, 30 give 0, 60, 150.
        var elapsed = 0
        return printableSlides(deck).map { slide ->
            elapsed.also { elapsed += slide.seconds }
        }
    }
}
