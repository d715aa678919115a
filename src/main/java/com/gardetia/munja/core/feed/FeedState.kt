/*
 * Immutable feed snapshot: cards, saved keys, string-keyed reactions and quiz answers, a status,
 * and offline and exhausted flags.
 */
package com.gardetia.munja.core.feed

data class FeedState(
    val cards: List<FeedCard> = emptyList(),
    val saved: Set<String> = emptySet(),
    val reactions: Map<String, String> = emptyMap(),
    val answers: Map<String, QuizAnswer> = emptyMap(),
    val status: FeedStatus = FeedStatus.Idle,
    val offline: Boolean = false,
    val exhausted: Boolean = false,
)
