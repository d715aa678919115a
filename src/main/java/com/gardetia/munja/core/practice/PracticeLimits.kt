/*
 * Holds the fixed bounds and preset choices for setting up a practice round.
 */
package com.gardetia.munja.core.practice

object PracticeLimits {
    const val MIN_COUNT = 1
    const val MAX_COUNT = 25
    const val DEFAULT_COUNT = 10
    val COUNT_OPTIONS = listOf(5, 10, 15, 20, 25)
    val DIFFICULTY_OPTIONS = listOf(Difficulty.EASY, Difficulty.MEDIUM, Difficulty.HARD, Difficulty.MIXED)

    const val HISTORY_ON_SETUP = 8
    /**
     * The reducer cuts longer topic text to this many characters rather than rejecting it.
     */
    const val MAX_TOPIC = 120

    // Streak is only shown from 2 days on.
    const val STREAK_VISIBLE_FROM = 2
}
