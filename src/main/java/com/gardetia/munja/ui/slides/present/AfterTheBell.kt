package com.gardetia.munja.ui.slides.present

import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.core.slides.SlidesLimits

/**
 * What the period actually cost. A pure function of the plan and the banked
 * times: one bar per slide of the deck. Asides with no banked time are
 * excluded.
 */
object AfterTheBell {
    /**
     * Bars come out in index order, so the last bar is the highest-indexed slide kept; honestLine
     * treats that bar as the closing slide.
     */
    fun report(deck: SlideDeck, actualByIndex: Map<Int, Int>): AfterReport {
        val bars = deck.slides
            // asides count with a planned time of 0; only those with banked time are kept
            .filter { !it.aside || (actualByIndex[it.index] ?: 0) > 0 }
            .sortedBy { it.index }
            .map { slide ->
                AfterBar(
                    index = slide.index,
                    title = slide.title,
                    act = slide.act,
                    plannedSeconds = if (slide.aside) 0 else slide.seconds,
                    actualSeconds = (actualByIndex[slide.index] ?: 0).coerceAtLeast(0),
                )
            }
        // Asides always plan 0, so any banked aside time counts fully as overrun in the actual
        // total and in the bar's delta.
        val planned = bars.sumOf { it.plannedSeconds }
        val actual = bars.sumOf { it.actualSeconds }
        return AfterReport(
            bars = bars,
            plannedSeconds = planned,
            actualSeconds = actual,
            headline = headline(actual),
            honestLine = honestLine(bars, planned, actual),
        )
    }

    /** Banked times in deck index order; slides without a bar get 0. */
    fun timings(deck: SlideDeck, report: AfterReport): List<Int> {
        // Only indices that have a bar come back with time; asides that were filtered out read as
        // 0 here, as do any index the report never saw.
        val byIndex = report.bars.associate { it.index to it.actualSeconds }
        return deck.slides.sortedBy { it.index }.map { (byIndex[it.index] ?: 0).coerceAtLeast(0) }
    }

    fun headline(actualSeconds: Int): String =
        "You finished at ${SlidesLimits.toMinutes(actualSeconds)} minutes."

    /**
     * The one honest line: names the slide with the largest overrun (at least a
     * minute) and whether the closing slide was reached, or otherwise says how
     * the total compared to the plan.
     */
    fun honestLine(bars: List<AfterBar>, plannedSeconds: Int, actualSeconds: Int): String {
        if (bars.isEmpty()) return ""
        // Ties go to the earliest bar in index order; an overrun under 60 seconds names no slide.
        val worst = bars.maxByOrNull { it.deltaSeconds }?.takeIf { it.deltaSeconds >= 60 }
        val closing = bars.last()
        return when {
            // A closing slide with any banked time counts as reached, even if it ran short.
            worst != null && closing.actualSeconds > 0 ->
                "${worst.title.trim()} took ${SlidesLimits.toMinutes(worst.actualSeconds)} minutes " +
                    "- ${closing.title.trim().lowercase()} still happened."
            worst != null ->
                "${worst.title.trim()} took ${SlidesLimits.toMinutes(worst.actualSeconds)} minutes " +
                    "- the bell came before ${closing.title.trim().lowercase()}."
            // Only a shortfall of a full minute or more is called early; 1700 planned against 1650
            // actual falls through to the close-to-plan line.
            actualSeconds + 60 <= plannedSeconds ->
                "You finished ${SlidesLimits.toMinutes(plannedSeconds - actualSeconds)} minutes early."
            else -> "The period ran close to the plan."
        }
    }
}
