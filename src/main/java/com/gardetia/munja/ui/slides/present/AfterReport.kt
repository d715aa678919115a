package com.gardetia.munja.ui.slides.present

import com.gardetia.munja.core.slides.SlidesLimits
import kotlin.math.max

/**
 * Summary of a finished talk: planned against actual time, per act and
 * in total.
 */
data class AfterReport(
    val bars: List<AfterBar>,
    val plannedSeconds: Int,
    val actualSeconds: Int,
    val headline: String,
    val honestLine: String,
) {
    val plannedMinutes: Int get() = SlidesLimits.toMinutes(plannedSeconds)

    val actualMinutes: Int get() = SlidesLimits.toMinutes(actualSeconds)

    /** The scale every bar is drawn against. */
    val scaleSeconds: Int get() = max(plannedSeconds, max(actualSeconds, 1))

    val hasBars: Boolean get() = bars.isNotEmpty()

    /**
     * The one suggestion: the act that ran over most, if by at least a
     * minute, otherwise a plain confirmation.
     */
    fun savedLine(): String {
        // Ties go to the first act in list order; an empty list gives null.
        val overrun =
            bars
                .maxByOrNull { it.deltaSeconds }
                ?.takeIf { it.deltaSeconds >= 60 }

        if (overrun == null) return "Saved. I'll use these minutes next time."

        // The budget suggested is the act's actual time, not the size of its overrun: planned 300
        // and actual 480 seconds give the minutes of 480.
        val minutes = SlidesLimits.toMinutes(overrun.actualSeconds)
        return "Next time I'll budget $minutes minutes for ${overrun.title.trim()}."
    }
}
