/*
 * Models slide-deck work as a closed set of states, where deck-carrying states hold a SlideDeck
 * and Error and Limited carry only a message.
 */
package com.gardetia.munja.core.slides

sealed interface SlidesStatus {
    data object Desk : SlidesStatus

    data object Planning : SlidesStatus

    data class Generating(val deck: SlideDeck) : SlidesStatus {
        /**
         * Recounted from the deck on every read, so a deck with 5 slides, 3 of them ready, gives
         * slidesDone 3 and slidesPlanned 5.
         */
        val slidesDone: Int get() = deck.slides.count { it.ready }
        val slidesPlanned: Int get() = deck.slides.size
    }

    data class Board(val deck: SlideDeck) : SlidesStatus

    data class Refining(val deck: SlideDeck, val scope: DeckScope) : SlidesStatus

    data class Error(val message: String) : SlidesStatus

    data class Limited(val message: String) : SlidesStatus
}
