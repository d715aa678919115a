package com.gardetia.munja.core.ports

import com.gardetia.munja.core.practice.Difficulty

/** A persisted record of one practice attempt. */
data class PracticeRecord(
    val id: String,
    val topic: String,
    val difficulty: Difficulty,
    /** Number of questions in the attempt. */
    val total: Int,
    /** How many were answered correctly on the first try. */
    val firstTryCorrect: Int,
    val completedAtMillis: Long,
    /** Questions originally requested; defaults to [total]. */
    val requestedCount: Int = total,
)
