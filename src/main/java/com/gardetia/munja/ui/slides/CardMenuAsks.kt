package com.gardetia.munja.ui.slides

import com.gardetia.munja.core.slides.Slide

/**
 * The card menu's follow-up asks — fixed sentences built from the card's 1-based number.
 */
internal object CardMenuAsks {
    /** Duplicate = ask for another card like this one, right after itself. */
    fun duplicate(slide: Slide): String =
        "Add another card just like card ${slide.index + 1}, right after it."

    /** Move = ask for the card to become card [position] (1-based). */
    fun moveTo(
        slide: Slide,
        position: Int,
    ): String = "Move card ${slide.index + 1} so it becomes card $position."

    /** Optional toggle — the client only asks. */
    fun makeOptional(slide: Slide): String =
        "Mark card ${slide.index + 1} as optional so it can be dropped if the period runs short."

    /** Remove = take the card out and ask for the minutes to be re-balanced. */
    fun remove(slide: Slide): String =
        "Take card ${slide.index + 1} out of the period and re-balance the minutes."
}
