/*
 * Turns a round's first-try count into a whole-percent score and a star rating, with stars read
 * from that truncated percent.
 */
package com.gardetia.munja.core.practice

data class QuizSummary(
    val total: Int,
    val firstTryCorrect: Int,
    val rows: List<ReviewRow>,
) {
    /** Whole-percent first-try score. */
    val scorePercent: Int get() = if (total == 0) 0 else firstTryCorrect * 100 / total

    /** 0..3 stars from the first-try score: 90+ = 3, 60+ = 2, 30+ = 1. */
    val stars: Int
        get() = when {
            // Integer division truncates, so 8 of 9 first-try correct gives 88 percent and two
            // stars, not three.
            scorePercent >= 90 -> 3
            scorePercent >= 60 -> 2
            scorePercent >= 30 -> 1
            else -> 0
        }
}
