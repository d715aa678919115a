package com.gardetia.munja.core.ports

import com.gardetia.munja.core.feed.OutgoingInteraction

/**
 * The feed and interactions endpoints.
 */
interface FeedApi {
    /**
     * Fetches up to [limit] feed cards, leaving out those in [exclude].
     */
    suspend fun fetchFeed(
        idToken: String,
        limit: Int,
        exclude: List<String>
    ): FeedFetchOutcome

    /**
     * Posts a batch of interaction events.
     */
    suspend fun postInteractions(
        idToken: String,
        events: List<OutgoingInteraction>
    ): InteractionOutcome
}
