package com.gardetia.munja.core.notes

/** A [ComparisonCard] with its position and size. */
data class CardBox(
    val card: ComparisonCard,
    val x: Float,
    val y: Float,
    val w: Float,
    val h: Float,
)
