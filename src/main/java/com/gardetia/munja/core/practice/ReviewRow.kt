package com.gardetia.munja.core.practice

/** One question's result in a finished round. */
data class ReviewRow(
    val question: PracticeQuestion,
    val firstTry: Boolean,
    /** Missed more than once during the round. */
    val learned: Boolean,
)
