/*
 * Lazy-list item bodies for the chat thread: a date chip and an animated typing indicator.
 */
package com.gardetia.munja.ui.chat

import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.gardetia.munja.ui.chat.components.TypingDots

internal val DateChipItem: @Composable LazyItemScope.() -> Unit = {
    DateChip()
}

/**
 * A null fadeInSpec makes the dots appear without fading in; moves follow ThreadShift, and removal
 * fades out over 220 ms.
 */
internal val TypingDotsItem: @Composable LazyItemScope.() -> Unit = {
    TypingDots(
        Modifier.animateItem(
            fadeInSpec = null,
            placementSpec = ThreadShift,
            fadeOutSpec = tween(220)
        )
    )
}
