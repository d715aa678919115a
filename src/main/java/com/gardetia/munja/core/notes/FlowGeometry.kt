package com.gardetia.munja.core.notes

/** Resolved geometry of one flow-diagram figure block. */
data class FlowGeometry(
    /** The main card rectangle. */
    val cardX: Float,
    val cardY: Float,
    val cardW: Float,
    val cardH: Float,
    val nodes: List<FlowNodeBox>,
    val note: String?,
    /** Note text top, when present. */
    val noteY: Float,
    val noteH: Float,
)
