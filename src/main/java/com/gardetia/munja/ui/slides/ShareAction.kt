/*
 * Five constants whose ordinals follow declaration order, SaveDeck first.
 */
package com.gardetia.munja.ui.slides

/** The share actions offered for a period. */
enum class ShareAction {
    SaveDeck,
    PrintPlan,
    PrintHandout,
    Present,
    Send,
}
