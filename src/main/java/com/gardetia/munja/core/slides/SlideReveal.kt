package com.gardetia.munja.core.slides

import com.gardetia.munja.core.notes.FigureLabel

/**
 * How much of a slide is showing: how many labels and working-out items are
 * revealed so far.
 */
data class SlideReveal(
    /** How many of the block's labels are on screen. */
    val labelsShown: Int = Int.MAX_VALUE,
    /** How many of the block's working-out items are on screen. */
    val itemsShown: Int = Int.MAX_VALUE,
) {
    /**
     * Negative counts act as zero; the default Int.MAX_VALUE takes the whole list.
     */
    fun labels(all: List<FigureLabel>) = all.take(labelsShown.coerceAtLeast(0))

    /**
     * Same clamping as labels, for any item type.
     */
    fun <T> items(all: List<T>) = all.take(itemsShown.coerceAtLeast(0))

    /**
     * Items still hidden in [block]. Blocks without steps have none.
     */
    fun remainingSteps(block: SlideBlock?): Int = when (block) {
        is SlideBlock.LabelledFigure -> (block.labels.size - labelsShown).coerceAtLeast(0)
        is SlideBlock.WorkOut -> (block.items.size - itemsShown).coerceAtLeast(0)
        else -> 0
    }

    /**
     * Defaults show everything; a block with steps starts at zero and counts up as each step is
     * revealed, and remainingSteps reaches zero once all are shown.
     */
    companion object {
        /**
         * Both counts at Int.MAX_VALUE, so nothing is ever hidden.
         */
        val full = SlideReveal()

        /** The initial reveal: labels or items hidden, other blocks shown in full. */
        fun start(block: SlideBlock?): SlideReveal = when (block) {
            is SlideBlock.LabelledFigure -> SlideReveal(labelsShown = 0)
            is SlideBlock.WorkOut -> SlideReveal(itemsShown = 0)
            else -> full
        }
    }
}
