package com.gardetia.munja.ui.slides.present

import com.gardetia.munja.core.slides.SlideBlock
import com.gardetia.munja.core.slides.SlideBlockType
import com.gardetia.munja.core.slides.SlideReveal
import kotlin.ranges.coerceAtMost

/** How readily a block yields when the plan runs long (lower yields first). */
val SlideBlockType.trimRank: Int
    get() = when (this) {
        // Ranks only order blocks; the gaps carry no weight, and every unlisted type shares rank
        // 4.
        SlideBlockType.CompareTwo -> 0
        SlideBlockType.BoardMoment -> 1
        SlideBlockType.WorkOut -> 2
        SlideBlockType.AskTheClass -> 3
        else -> 4
    }

/** Recap ticks and the title card are never trimmed; everything else may be. */
val SlideBlockType.mayBeTrimmed: Boolean
    get() = this != SlideBlockType.TitleCard && this != SlideBlockType.RecapTicks

/**
 * Zero and negative counts take the plural ending; only exactly 1 is singular.
 */
internal fun plural(count: Int): String = if (count == 1) "" else "s"

/** Reveals the next internal step of [block], capped at its last step. */
fun SlideReveal.next(block: SlideBlock?): SlideReveal = when (block) {
    is SlideBlock.LabelledFigure -> copy(
        labelsShown = (labelsShown.coerceAtMost(block.labels.size) + 1).coerceAtMost(block.labels.size),
    )
    is SlideBlock.WorkOut -> copy(
        itemsShown = (itemsShown.coerceAtMost(block.items.size) + 1).coerceAtMost(block.items.size),
    )
    else -> this
}
