/*
 * Builds the Polish drawer's outgoing sentences. The fit-into label and instruction share one
 * target computed by fitTarget, and the remaining asks are fixed constants. retimeMinutesIn reads
 * minutes back from a typed answer and snaps them the same way as durations.
 */
package com.gardetia.munja.ui.slides

import com.gardetia.munja.core.slides.SlidesLimits
import kotlin.ranges.coerceIn

/**
 * The Polish drawer's fixed ask sentences, the fit-into builders and the one
 * control-sentence parser. Durations are only snapped through [SlidesLimits.snapDuration].
 */
internal object PolishAsks {
    /** The fit-into target: ten minutes under the snapped duration, snapped again and kept
     *  between 10 and the snapped duration. */
    fun fitTarget(durationMinutes: Int): Int {
        // Snapping the input first means raw durations that snap alike give the same target.
        val have = SlidesLimits.snapDuration(durationMinutes)
        // The second snap result is clamped: below 10 it becomes 10, and above have it becomes
        // have, so the target never exceeds the snapped duration.
        return SlidesLimits.snapDuration(have - 10).coerceIn(10, have)
    }

    /** The label for fitting into [fitTarget]. */
    fun fitLabel(durationMinutes: Int): String = "Fit this into ${fitTarget(durationMinutes)} minutes"

    /** The instruction for fitting the whole period into [fitTarget]. */
    fun fitInstruction(durationMinutes: Int): String =
        "Fit this whole period into ${fitTarget(durationMinutes)} minutes and say what you left out."

    const val MORE_QUESTIONS = "More questions to the class"

    const val MORE_TIME = "Give it 2 more minutes"

    /** The follow-up question after [MORE_TIME]. */
    const val WHERE_FROM = "Where should the 2 minutes come from?"

    const val SIMPLER = "Simpler words"

    const val MARATHI = "मराठी version"

    /** The instruction sent for [MARATHI]. */
    const val MARATHI_INSTRUCTION =
        "Rewrite the whole period in Marathi, in Devanagari, keeping English technical terms in brackets."

    /**
     * Parses the minutes out of an answer of the exact shape "Make the period N" (after
     * trimming) and snaps them. Null for any other answer.
     */
    fun retimeMinutesIn(answer: String): Int? =
        Regex("""^Make the period (\d+)$""")
            .find(answer.trim())
            ?.groupValues
            ?.get(1)
            ?.toIntOrNull()
            ?.let(SlidesLimits::snapDuration)
}
