package com.gardetia.munja.ui.slides.present

/**
 * The jump strip's bottom row: minutes left and cards left as one line.
 * Set-aside asides are counted beside the cards, not inside them.
 */
data class JumpStripReadout(
    val minutesLeft: Int,
    val cardsLeft: Int,
    val asideCount: Int,
) {
    /**
     * Minutes and cards are always shown, even at 0; the aside part appears only when positive.
     */
    fun line(): String {
        val parts = mutableListOf(
            "$minutesLeft minute${plural(minutesLeft)} left",
            "$cardsLeft card${plural(cardsLeft)}",
        )
        if (asideCount > 0) parts += "$asideCount set aside"
        // Parts are joined with a middle dot set off by spaces.
        return parts.joinToString(" \u00b7 ")
    }
}
