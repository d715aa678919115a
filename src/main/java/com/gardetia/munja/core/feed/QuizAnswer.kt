/*
 * Pairs the index chosen for a quiz with whether that choice was correct.
 */
package com.gardetia.munja.core.feed

data class QuizAnswer(
    val chosenIndex: Int,
    val correct: Boolean,
)
