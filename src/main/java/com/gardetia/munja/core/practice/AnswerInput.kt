package com.gardetia.munja.core.practice

/** A typed answer. Each type carries only its own input shape. */
sealed interface AnswerInput {
    /**
     * Holds the chosen option's index; nothing here checks it against the number of options.
     */
    data class McqChoice(val index: Int) : AnswerInput
    data class TfChoice(val value: Boolean) : AnswerInput
    data class BlankText(val text: String) : AnswerInput

    /** The number of mismatched pairs in a matching answer. */
    data class MatchOutcome(val mismatchCount: Int) : AnswerInput
}
