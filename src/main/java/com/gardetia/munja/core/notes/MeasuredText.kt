package com.gardetia.munja.core.notes

/** Measured height and line count of a text. */
data class MeasuredText(val heightPt: Float, val lineCount: Int)
