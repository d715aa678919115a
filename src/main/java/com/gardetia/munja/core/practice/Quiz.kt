package com.gardetia.munja.core.practice

/** A generated quiz: the questions plus the context they were generated for. */
data class Quiz(
    val topic: String,
    val subject: String?,
    val difficulty: Difficulty,
    val questions: List<PracticeQuestion>,
)
