package com.gardetia.munja.core.practice

import com.gardetia.munja.core.ports.PracticeRecord

/** State of the practice flow (see [PracticeStatus] for the steps). */
data class PracticeState(
    val status: PracticeStatus = PracticeStatus.Setup,
    val topic: String = "",
    val count: Int = PracticeLimits.DEFAULT_COUNT,
    val difficulty: Difficulty = Difficulty.MIXED,
    val subjects: List<SubjectTopics> = emptyList(),
    val history: List<PracticeRecord> = emptyList(),
    val streakDays: Int = 0,
    /**
     * The generated questions once the quiz starts, held apart from
     * [status].
     */
    val quiz: Quiz? = null,
) {
    /** A quiz can start only when the topic is not blank. */
    val canStart: Boolean get() = topic.isNotBlank()

    /** The streak shows from 2 days on. */
    val showStreak: Boolean get() = streakDays >= PracticeLimits.STREAK_VISIBLE_FROM
}
