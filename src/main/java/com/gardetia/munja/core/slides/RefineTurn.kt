package com.gardetia.munja.core.slides

/**
 * One turn in the Refine conversation: either the teacher's command or a reply,
 * with optional suggestion chips and a pending flag.
 */
data class RefineTurn(
    val fromTeacher: Boolean,
    val text: String,
    val chips: List<String> = emptyList(),
    val pending: Boolean = false,
)
