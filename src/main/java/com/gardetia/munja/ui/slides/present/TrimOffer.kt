package com.gardetia.munja.ui.slides.present

/** Whether the trim offer has been answered yet. */
enum class TrimOffer {
    /**
     * Offer not yet answered.
     */
    Unasked,
    /**
     * Offer answered, either way.
     */
    Answered,
}
