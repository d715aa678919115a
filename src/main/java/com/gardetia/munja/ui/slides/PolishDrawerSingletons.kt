/*
 * Keeps the drawer's intro-bubble list item as a single shared lambda.
 */
package com.gardetia.munja.ui.slides

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// The Polish drawer's constant list item: the intro bubble.
internal object PolishDrawerSingletons {
    /**
     * Created once with the object, so every use passes the same instance.
     */
    internal val lambda1: @Composable LazyItemScope.() -> Unit = { IntroBubble() }
}
