/*
 * Maps each FeedEvent to a new FeedState built with copy, leaving the incoming state unmodified.
 */
package com.gardetia.munja.core.feed

object FeedReducer {

    fun reduce(state: FeedState, event: FeedEvent): FeedState = when (event) {
        is FeedEvent.Loading -> state.copy(status = FeedStatus.Loading)

        is FeedEvent.LoadedPage -> {
            val existingIds = state.cards.map { it.id }.toSet()
            // Skips cards whose id is already present; with existing ids a and b, page [b, c]
            // appends only c.
            val newUnique = event.cards.filter { it.id !in existingIds }
            // A page that adds no new cards marks the feed exhausted only when cards already
            // exist, so an empty first page does not.
            state.copy(
                cards = state.cards + newUnique,
                status = FeedStatus.Idle,
                offline = event.fromCache,
                exhausted = newUnique.isEmpty() && state.cards.isNotEmpty(),
            )
        }

        is FeedEvent.LoadFailed ->
            if (state.cards.isNotEmpty()) {
                // When cards are already shown, a failure keeps them and flags offline instead of
                // erroring.
                state.copy(status = FeedStatus.Idle, offline = true)
            } else {
                state.copy(status = FeedStatus.Error(event.reason))
            }

        is FeedEvent.Answered -> {
            // An unknown id or a card that is not a Quiz leaves the state unchanged.
            val item = state.cards.firstOrNull { it.id == event.itemId } as? FeedCard.Quiz ?: return state
            state.copy(
                answers = state.answers + (event.itemId to QuizAnswer(
                    chosenIndex = event.chosenIndex,
                    correct = event.chosenIndex == item.correctIndex,
                )),
            )
        }

        is FeedEvent.SaveToggled -> state.copy(
            saved = if (event.saved) state.saved + event.itemId else state.saved - event.itemId,
        )

        is FeedEvent.Reacted -> state.copy(
            reactions = state.reactions + (event.itemId to event.reaction),
        )
    }
}
