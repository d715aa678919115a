/*
 * Declares slide deck cache operations; every call takes a teacher id, and within it a single deck
 * is addressed by its id.
 */
package com.gardetia.munja.core.ports

import com.gardetia.munja.core.slides.DeckSummary
import com.gardetia.munja.core.slides.SlideDeck

/** Cache of slide decks, kept per teacher id. */
interface SlidesCache {
    suspend fun list(teacherId: String): List<DeckSummary>
    suspend fun load(teacherId: String, id: String): SlideDeck?
    suspend fun save(teacherId: String, deck: SlideDeck)
    suspend fun delete(teacherId: String, id: String)
}
