/*
 * Inputs that FeedReducer folds into FeedState: load progress and outcomes, plus quiz answers,
 * save toggles and reactions keyed by item id.
 */
package com.gardetia.munja.core.feed

sealed interface FeedEvent {
    data object Loading : FeedEvent
    data class LoadedPage(val cards: List<FeedCard>, val fromCache: Boolean) : FeedEvent
    data class LoadFailed(val reason: String) : FeedEvent
    data class Answered(val itemId: String, val chosenIndex: Int) : FeedEvent
    data class SaveToggled(val itemId: String, val saved: Boolean) : FeedEvent
    data class Reacted(val itemId: String, val reaction: String) : FeedEvent
}
