package com.gardetia.munja.ui.slides.present

import com.gardetia.munja.core.slides.SlidesLimits

/**
 * A slide that could be trimmed, with the seconds trimming it would save.
 */
data class TrimCandidate(
    val index: Int,
    val title: String,
    val savesSeconds: Int,
) {
    /**
     * Whole minutes, as SlidesLimits.toMinutes converts the saved seconds.
     */
    val savesMinutes: Int
        get() = SlidesLimits.toMinutes(savesSeconds)
}
