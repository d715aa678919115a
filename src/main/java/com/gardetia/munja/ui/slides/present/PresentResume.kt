/*
 * Keeps a saved presenting position, treats it as resumable only if it was saved earlier on the
 * same local day, and labels it by its living-slide position.
 */
package com.gardetia.munja.ui.slides.present

import com.gardetia.munja.core.slides.SlideDeck
import java.time.Instant
import java.time.ZoneId

data class PresentResume(
    val deckId: String,
    val slideIndex: Int,
    val elapsedSeconds: Int,
    val savedAtMillis: Long,
    val bankedSeconds: Map<Int, Int> = emptyMap(),
    val slideElapsedSeconds: Int = 0,
) {
    fun isFreshAt(nowMillis: Long, zone: ZoneId = ZoneId.systemDefault()): Boolean =
        runCatching {
            savedAtMillis > 0L &&
                nowMillis >= savedAtMillis &&
                Instant.ofEpochMilli(savedAtMillis).atZone(zone).toLocalDate() ==
                    Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
        }.getOrDefault(false)

    fun label(deck: SlideDeck): String {
        // A missing index gives -1 + 1 = 0, which the label raises to card 1.
        val slideNumber = deck.livingSlides.indexOfFirst { it.index == slideIndex } + 1
        return "Carry on from card ${slideNumber.coerceAtLeast(1)}"
    }
}
