package com.gardetia.munja.core.notes

/**
 * A turn in the note-refine conversation. `chips` are quick-reply prompts; `pending`
 * marks a turn that is not finished yet.
 */
data class RefineTurn(
    val fromTeacher: Boolean,
    val text: String,
    val chips: List<String> = emptyList(),
    val pending: Boolean = false,
) {
    /** Munja's turn, not the teacher's. */
    val isFromMunja: Boolean get() = !fromTeacher
}
