/*
 * Serves a fixed three-card feed and accepts interaction events without sending or storing them.
 * fetchFeed only removes cards whose id appears in exclude; the token and limit play no part, and
 * postInteractions always reports Ok.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.feed.FeedCard
import com.gardetia.munja.core.feed.OutgoingInteraction
import com.gardetia.munja.core.ports.FeedApi
import com.gardetia.munja.core.ports.FeedFetchOutcome
import com.gardetia.munja.core.ports.InteractionOutcome

/**
 * A [FeedApi] stand-in that returns a small fixed demo feed and ignores `idToken`
 * and `limit` entirely. Events are accepted and dropped.
 */
class SampleFeedApi : FeedApi {

    /**
     * Filtering matches whole ids, so exclude = ["sample-quiz-1"] returns the lesson and the
     * second quiz, and excluding all three ids gives Ok with an empty list rather than an error.
     * Up to three cards come back whatever limit is.
     */
    override suspend fun fetchFeed(
        idToken: String,
        limit: Int,
        exclude: List<String>,
    ): FeedFetchOutcome = FeedFetchOutcome.Ok(SAMPLE_CARDS.filterNot { it.id in exclude })

    /**
     * Events are neither checked nor kept, so an empty or malformed list still gets Ok.
     */
    override suspend fun postInteractions(
        idToken: String,
        events: List<OutgoingInteraction>,
    ): InteractionOutcome = InteractionOutcome.Ok

    companion object {
        /**
         * One Lesson and two Quiz cards with distinct ids, which lets the exclude filter remove
         * each on its own; each quiz's correctIndex (2 and 1) falls inside its four options.
         */
        val SAMPLE_CARDS: List<FeedCard> = listOf(
            FeedCard.Lesson(
                id = "sample-lesson-1",
                chapter = "Combustion and Flame",
                title = "What makes a fuel catch fire?",
                keyPoints = listOf(
                    "A fuel needs heat, oxygen, and something to burn.",
                    "The lowest temperature at which a fuel catches fire is its ignition temperature.",
                    "A candle flame has three zones — the outer zone is the hottest.",
                ),
                null,
            ),
            FeedCard.Quiz(
                id = "sample-quiz-1",
                chapter = "Combustion and Flame",
                question = "Which part of a candle flame is the hottest?",
                options = listOf(
                    "The dark inner zone",
                    "The yellow middle zone",
                    "The blue outer zone",
                    "They are all equal",
                ),
                correctIndex = 2,
                explanation = "The outer zone gets the most oxygen, so combustion is complete and it burns hottest.",
            ),
            FeedCard.Quiz(
                id = "sample-quiz-2",
                chapter = "Microorganisms",
                question = "Which of these is a useful microbe?",
                options = listOf(
                    "A microbe that spoils bread",
                    "Yeast used to make bread rise",
                    "A microbe that causes a cold",
                    "None of them",
                ),
                correctIndex = 1,
                explanation = "Yeast ferments sugar and releases carbon dioxide, which makes the dough rise.",
            ),
        )
    }
}
