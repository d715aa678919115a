package com.gardetia.munja.core.notes

/** One node box of a flow diagram. */
data class FlowNodeBox(
    val text: String,
    val x: Float,
    val y: Float,
    val w: Float,
    val h: Float,
)
