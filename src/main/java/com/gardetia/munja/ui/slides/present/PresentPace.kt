package com.gardetia.munja.ui.slides.present

import kotlin.ranges.coerceIn

/**
 * Timing rules as pure functions.
 */
object PresentPace {
    /**
     * Fits the [planned] times into [pool]. Negative times count as 0; with no
     * planned time or no pool every slide gets 0; a pool at least as large as
     * the total leaves the times unchanged. Otherwise each time is scaled down
     * and rounded down, and the seconds lost to rounding go one each to the
     * earliest slides, so the result sums to [pool] exactly.
     */
    fun respread(planned: List<Int>, pool: Int): List<Int> {
        if (planned.isEmpty()) return emptyList()
        val parts = planned.map { it.coerceAtLeast(0) }
        val sum = parts.sum()
        if (sum <= 0 || pool <= 0) return List(parts.size) { 0 }
        if (pool >= sum) return parts // never invent minutes
        // Long multiplication keeps time times pool from overflowing Int before the division.
        val scaled = parts.map { ((it.toLong() * pool) / sum).toInt() }
        // Each floor loses under one second, so the loss is below the slide count; e.g. 10,10,10
        // into 20 scales to 6,6,6 and the loss of 2 makes 7,7,6.
        val loss = pool - scaled.sum() // < parts.size, each takes one
        return scaled.mapIndexed { i, s -> s + if (i < loss) 1 else 0 }
    }

    /**
     * The bar fill: [elapsedInSlide] over the slide's budget, clamped to 0..1;
     * full when there is no budget.
     */
    fun fill(elapsedInSlide: Int, budgetSeconds: Int): Float =
        if (budgetSeconds > 0) (elapsedInSlide.toFloat() / budgetSeconds).coerceIn(0f, 1f) else 1f
}
