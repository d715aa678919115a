package com.gardetia.munja.core.slides

/** What a refinement applies to — the deck's scope control. */
sealed interface DeckScope {
    /** The whole lesson. */
    data object WholeDeck : DeckScope
    /**
     * Zero-based or one-based is not fixed here; the index is carried as given.
     */
    data class OneSlide(val index: Int) : DeckScope

    /**
     * Both single-slide scopes map to "slide"; the index is not part of the wire value.
     */
    val wire: String get() = when (this) {
        is OneSlide -> "slide"
        WholeDeck -> "deck"
    }
}
