package com.gardetia.munja.ui.slides.present

import com.gardetia.munja.core.slides.SlideAct
import com.gardetia.munja.core.slides.SlidesLimits
import kotlin.math.abs

/**
 * One act on the after-talk report: its planned against its actual
 * seconds.
 */
data class AfterBar(
    val index: Int,
    val title: String,
    val act: SlideAct,
    val plannedSeconds: Int,
    val actualSeconds: Int,
) {
    /**
     * Positive means the act ran over its plan, negative means it finished early.
     */
    val deltaSeconds: Int get() = actualSeconds - plannedSeconds

    /** Minutes over or under as a signed label, empty when zero minutes. */
    val deltaLabel: String
        get() {
            // Rounding happens on the absolute value, so a small overrun and underrun get the same
            // minutes with opposite signs.
            val minutes = SlidesLimits.toMinutes(abs(deltaSeconds))
            if (minutes == 0) return ""
            return if (deltaSeconds > 0) "+$minutes" else "-$minutes"
        }
}
