package com.gardetia.munja.ui.slides

import androidx.compose.runtime.Composable
import com.gardetia.munja.core.slides.SlideDeck

/**
 * The device adapters handed to [SlidesSection] so the present /
 * rehearse / after stages can be composed over the board. Each is nullable.
 */
class SlidesStages(
    val present: (@Composable (deck: SlideDeck, startAt: Int, onLeave: () -> Unit) -> Unit)? = null,
    val rehearse: (@Composable (deck: SlideDeck, onLeave: () -> Unit) -> Unit)? = null,
    val after: (@Composable (deck: SlideDeck, onLeave: () -> Unit) -> Unit)? = null,
) {
    /**
     * A shared instance with every stage null, the default when a caller passes no adapters.
     */
    companion object {
        /**
         * A null stage is one the device does not supply.
         */
        val None = SlidesStages()
    }
}
