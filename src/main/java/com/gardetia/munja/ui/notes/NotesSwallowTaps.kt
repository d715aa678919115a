/*
 * Makes an element consume clicks through a no-op handler, with no visual feedback.
 */
package com.gardetia.munja.ui.notes

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

// Swallow taps without a visible ripple.
internal fun Modifier.swallowTaps(): Modifier = composed {
    // Remembered, so recomposition keeps the same source.
    val source = remember { MutableInteractionSource() }
    clickable(interactionSource = source, indication = null) {}
}
