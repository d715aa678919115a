package com.gardetia.munja.core.slides

/**
 * One card in the deck strip. Besides the metadata and card-back copy it may carry
 * a [SlideBlock] and the [ready] flag. Card-back half: [cue] (the teacher's words)
 * and [aside] (off-plan, not counted in the planned time).
 */
data class Slide(
    val index: Int,
    val act: SlideAct,
    val blockType: SlideBlockType,
    val title: String,
    val seconds: Int,
    val optional: Boolean = false,
    val pairedWithNext: Boolean = false,
    val back: SlideBack,
    val cue: String = "",
    val aside: Boolean = false,
    val ready: Boolean = false,
    val block: SlideBlock? = null,
) {
    /**
     * Derived from raw seconds, so an aside still shows its own length here even though it adds
     * nothing to the plan.
     */
    val minutes: Int get() = SlidesLimits.toMinutes(seconds)
    /** Seconds this slide contributes to the plan — asides don't count. */
    val plannedSeconds: Int get() = if (aside) 0 else seconds
}
