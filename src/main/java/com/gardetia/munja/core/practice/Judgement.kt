package com.gardetia.munja.core.practice

/** The explicit result of judging one answer. */
data class Judgement(
    val correct: Boolean,
    val correctAnswerText: String,
    val explanation: String,
    val revealed: Boolean,
    val requeued: Boolean,
)
