package com.gardetia.munja.core.feed

/**
 * One card in the feed.
 */
sealed interface FeedCard {
    /**
     * Every card carries an id and the chapter it belongs to.
     */
    val id: String
    val chapter: String

    /** A multiple-choice check with the index of the correct option and an [explanation]. */
    data class Quiz(
        override val id: String,
        override val chapter: String,
        val question: String,
        val options: List<String>,
        val correctIndex: Int,
        val explanation: String,
    ) : FeedCard

    /** Reference content. */
    data class Lesson(
        override val id: String,
        override val chapter: String,
        val title: String,
        val keyPoints: List<String>,
        val imageUrl: String?,
    ) : FeedCard
}
