package com.gardetia.munja.ui.notes

/**
 * One page photographed or imported. [rotationDeg] is the clockwise turn
 * applied when the page is decoded, and the flags are advisory.
 */
data class PhotoShot(
    val id: String,
    val path: String,
    val rotationDeg: Int = 0,
    /** True when the readability heuristics flagged the page. */
    val hardToRead: Boolean = false,
    /** The user dismissed the hard-to-read warning. */
    val warningDismissed: Boolean = false,
)
