/*
 * Reports a feed fetch as fetched cards, an unauthorized response, or a failure with its reason.
 */
package com.gardetia.munja.core.ports

import com.gardetia.munja.core.feed.FeedCard

sealed interface FeedFetchOutcome {
    data class Ok(val cards: List<FeedCard>) : FeedFetchOutcome
    data object Unauthorized : FeedFetchOutcome
    data class Failure(val reason: String) : FeedFetchOutcome
}
