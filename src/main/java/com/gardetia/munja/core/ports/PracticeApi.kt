/*
 * Port for quiz generation and topic suggestions; both calls take an ID token, suspend, and return
 * sealed outcomes.
 */
package com.gardetia.munja.core.ports

import com.gardetia.munja.core.practice.Difficulty

/** Generates practice quizzes. */
interface PracticeApi {
    suspend fun generate(
        idToken: String,
        topic: String,
        count: Int,
        difficulty: Difficulty,
    ): PracticeGenerateOutcome

    /** Topic suggestions. */
    suspend fun topics(idToken: String): PracticeTopicsOutcome
}
