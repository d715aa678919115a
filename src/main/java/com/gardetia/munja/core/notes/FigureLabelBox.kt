package com.gardetia.munja.core.notes

/** A node label callout box, placed at x/y with the point it refers to at anchorX/anchorY. */
data class FigureLabelBox(
    val label: FigureLabel,
    val x: Float,
    val y: Float,
    val w: Float,
    val h: Float,
    val anchorX: Float,
    val anchorY: Float,
    val leftColumn: Boolean,
)
