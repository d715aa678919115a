package com.gardetia.munja.ui.slides

/**
 * One rung the Polish drawer renders — a label and the instruction it sends. Adaptive rungs
 * also carry a [question], its answer [options], and the sentence each answer becomes via
 * [answerToInstruction].
 */
internal data class PolishChip(
    val label: String,
    val instruction: String,
    val question: String? = null,
    val options: List<String> = emptyList(),
    val answerToInstruction: (String) -> String = { instruction },
) {
    /** True when the chip asks a follow-up question with answer options rather than shipping
     *  one fixed sentence. */
    val isLadder: Boolean get() = question != null && options.isNotEmpty()
}
