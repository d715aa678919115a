package com.gardetia.munja.ui.notes

import com.gardetia.munja.core.notes.RefineScope

// A refine chip either fires its [instruction] directly or, when it sets [question],
// first asks that question and folds the short answer into the instruction.
data class RefineChip(
    val label: String,
    val instruction: String,
    /** Optional section caption for this chip. */
    val group: String? = null,
    /** The page(s) this chip targets, if any. */
    val scope: RefineScope? = null,
    /** When set, the chip is question-gated: this is the plain question asked first. */
    val question: String? = null,
    /** Suggested one-tap answers for [question]. */
    val options: List<String> = emptyList(),
    /** Folds the short [question] answer into the final [instruction]. */
    val answerToInstruction: (String) -> String = { instruction },
)
