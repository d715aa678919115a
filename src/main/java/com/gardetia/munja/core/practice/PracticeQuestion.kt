/*
 * Models the four kinds of practice question as a sealed interface, so a when over them can be
 * exhaustive. Every kind shares prompt, explanation and difficulty, and each adds its own answer
 * shape: indexed options, accepted text forms, a boolean, or pairs to match.
 */
package com.gardetia.munja.core.practice

sealed interface PracticeQuestion {
    val prompt: String
    val explanation: String
    val difficulty: Difficulty

    /** Options + the index of the correct one. */
    data class Mcq(
        override val prompt: String,
        val options: List<String>,
        val correctIndex: Int,
        override val explanation: String,
        override val difficulty: Difficulty,
    ) : PracticeQuestion

    /** One word or short phrase; [answers] holds the accepted forms. */
    data class FillBlank(
        override val prompt: String,
        val answers: List<String>,
        override val explanation: String,
        override val difficulty: Difficulty,
    ) : PracticeQuestion

    /**
     * [answer] is the truth value the prompt must be judged to have.
     */
    data class TrueFalse(
        override val prompt: String,
        val answer: Boolean,
        override val explanation: String,
        override val difficulty: Difficulty,
    ) : PracticeQuestion

    /**
     * The expected answer is carried as a list of MatchPair values.
     */
    data class Match(
        override val prompt: String,
        val pairs: List<MatchPair>,
        override val explanation: String,
        override val difficulty: Difficulty,
    ) : PracticeQuestion
}
