/*
 * Picks up to four source blocks from a slide list and stacks them in one column of absolute rects
 * on a handout page. sourceBlocks chooses the blocks, and the height functions measure each one
 * through PaperGeometry.textH with the caller's TextMeasure. layout sums the heights of the
 * non-figure sections first, so it knows how much page height the figure can take. It then moves a
 * y cursor down the page, adding SECTION_GAP between sections. No state persists between calls.
 */
package com.gardetia.munja.core.slides.layout

import com.gardetia.munja.core.notes.FigureLabel
import com.gardetia.munja.core.notes.NoteFont
import com.gardetia.munja.core.notes.TextMeasure
import com.gardetia.munja.core.slides.Slide
import com.gardetia.munja.core.slides.SlideBlock

/**
 * The one-page handout: figure, equation, recap and homework sections stacked in a single column,
 * each placed in an absolute rect at its measured height. The figure takes whatever page height
 * the other sections leave over.
 */
object HandoutLayout {
    const val FIG_LABEL_W = 118f
    const val FIG_LABEL_GAP = 14f
    const val FIG_ART_MIN_H = 190f
    const val FIG_PAD = 12f
    const val SECTION_GAP = 20f

    const val FIG_LABEL_V_GAP = 8f
    const val CONDITION_PT = 8.5f
    const val CAPTION_PT = 8.5f
    const val EQUATION_PT = 14f
    const val EQ_PAD_V = 16f
    const val EQ_PAD_H = 20f
    const val EQ_MIN_H = 72f

    const val TICK_PAD = 7f
    const val TICK_ROW_GAP = 6f
    const val TICK_GAP = 8f // between check and text

    const val TICK_DISC = 15f
    const val HOMEWORK_PAD = 12f
    const val HOMEWORK_PT = 10f

    const val HOMEWORK_MIN_H = 44f

    const val TICK_PT = 10f
    const val LABEL_PT = 9f
    const val LABEL_DETAIL_PT = 8f

    /**
     * The result is always in the order Figure, Equation, Recap, Homework, and it is empty when no
     * slide carries a matching block.
     */
    fun sourceBlocks(slides: List<Slide>): List<Pair<HandoutKind, SlideBlock>> {
        val chosen = mutableListOf<Pair<HandoutKind, SlideBlock>>()
        // The figure and equation come from the first matching slide, the recap from the last one.
        slides.find { it.block is SlideBlock.LabelledFigure }?.block?.let { chosen += (HandoutKind.Figure to it) }
        slides.find { it.block is SlideBlock.WordEquation }?.block?.let { chosen += (HandoutKind.Equation to it) }
        val recap = slides.asReversed().find { it.block is SlideBlock.RecapTicks }?.block as? SlideBlock.RecapTicks
        if (recap != null) {
            chosen += (HandoutKind.Recap to recap)
            // Homework reuses the same RecapTicks block as Recap, so it can only appear straight
            // after it.
            if (!recap.homework.isNullOrBlank()) chosen += (HandoutKind.Homework to recap)
        }
        return chosen
    }

    fun layout(
        slides: List<Slide>,
        measure: TextMeasure,
    ): LaidOutHandout {
        val chosen = sourceBlocks(slides)
        if (chosen.isEmpty()) return LaidOutHandout(emptyList(), false)
        // Each non-figure section counts with one trailing gap. For example, an equation of 72 and
        // a recap of 100 give naturalH = 72 + 20 + 100 + 20 = 212.
        val naturalH = chosen.filter { it.first != HandoutKind.Figure }.sumOf { (kind, block) -> (heightOf(kind, block, measure) + SECTION_GAP).toDouble() }
        // Page content runs from y = 80 to y = 786; the figure gets what the other sections leave.
        val figBudget = PaperGeometry.CONTENT_H - naturalH.toFloat() - SECTION_GAP
        var cy = PaperGeometry.CONTENT_TOP
        val sections = chosen.mapIndexed { i, (kind, block) ->
            if (i > 0) cy += SECTION_GAP
            // The figure fills the leftover budget but never shrinks below its measured height.
            // When the other sections are tall, it keeps its natural height and the stack can run
            // past the page.
            val h = if (kind == HandoutKind.Figure) maxOf(figureHeight(block as SlideBlock.LabelledFigure, measure), figBudget) else heightOf(kind, block, measure)
            // The rect id comes from the lowercased kind, for example "handout/figure". The cursor
            // advances by h only after the rect is built.
            HandoutSection(kind, block, SlideRect("handout/${kind.name.lowercase()}", PaperGeometry.MARGIN, cy, PaperGeometry.CONTENT_W, h)).also { cy += h }
        }
        // The 0.01 slack keeps a stack that ends exactly at 786 from being flagged because of
        // float rounding.
        return LaidOutHandout(sections, cy > 786.01f)
    }

    private fun heightOf(
        kind: HandoutKind,
        block: SlideBlock,
        measure: TextMeasure,
    ): Float = when (kind) {
        // The casts hold for pairs built by sourceBlocks, which always pairs each kind with its
        // matching block type.
        HandoutKind.Figure -> figureHeight(block as SlideBlock.LabelledFigure, measure)
        HandoutKind.Equation -> equationHeight(block as SlideBlock.WordEquation, measure)
        HandoutKind.Recap -> recapHeight(block as SlideBlock.RecapTicks, measure)
        HandoutKind.Homework -> homeworkHeight(block as SlideBlock.RecapTicks, measure)
    }

    fun figureHeight(
        block: SlideBlock.LabelledFigure,
        measure: TextMeasure,
    ): Float {
        // Tallest stack of labels on any one side of the figure.
        val maxBlock = block.labels.groupBy { it.side }.values.maxOfOrNull { labs ->
            labs.sumOf { labelHeight(it, measure).toDouble() }.toFloat() + (labs.size - 1) * FIG_LABEL_V_GAP
        } ?: 0f
        // A null or blank caption adds nothing. Otherwise the caption wraps at the full content
        // width, plus one label gap.
        val captionH = block.caption?.takeIf(String::isNotBlank)?.let { PaperGeometry.textH(it, NoteFont.Body, CAPTION_PT, PaperGeometry.CONTENT_W, measure) + FIG_LABEL_V_GAP } ?: 0f
        // For example, label stacks totalling 150 give maxOf(190, 150) = 190, plus 24 of padding,
        // which is 214 before any caption.
        return maxOf(FIG_ART_MIN_H, maxBlock) + 2 * FIG_PAD + captionH
    }

    fun labelHeight(
        label: FigureLabel,
        measure: TextMeasure,
    ): Float {
        var h = PaperGeometry.textH(label.text, NoteFont.Title, LABEL_PT, FIG_LABEL_W, measure)
        // A non-blank detail line sits 2 below the label title, at the same wrap width.
        label.detail?.takeIf(String::isNotBlank)?.let { h += PaperGeometry.textH(it, NoteFont.Body, LABEL_DETAIL_PT, FIG_LABEL_W, measure) + 2f }
        return h
    }

    fun equationHeight(
        block: SlideBlock.WordEquation,
        measure: TextMeasure,
    ): Float {
        // Both sides and the arrow are measured as one monospaced string, so a long equation wraps
        // as a whole.
        val eqText = "${block.left}  →  ${block.right}"
        // Section width less the horizontal padding on both sides.
        val eqMaxW = PaperGeometry.CONTENT_W - 2 * EQ_PAD_H
        var h = PaperGeometry.textH(eqText, NoteFont.Mono, EQUATION_PT, eqMaxW, measure)
        block.condition?.takeIf(String::isNotBlank)?.let { h += PaperGeometry.textH(it, NoteFont.Body, CONDITION_PT, eqMaxW, measure) + 6f }
        // For example, text measuring 20 gives 20 + 32 = 52, which is raised to EQ_MIN_H = 72.
        return maxOf(EQ_MIN_H, h + 2 * EQ_PAD_V)
    }

    fun recapHeight(
        block: SlideBlock.RecapTicks,
        measure: TextMeasure,
    ): Float {
        val rows = tickRows(block, measure)
        // Gaps fall only between rows, and a recap with no non-blank items measures 0.
        return if (rows.isEmpty()) 0f else rows.sum() + (rows.size - 1) * TICK_ROW_GAP
    }

    /** Height of each recap row (the first five non-blank items), never less than the tick disc plus padding. */
    fun tickRows(
        block: SlideBlock.RecapTicks,
        measure: TextMeasure,
    ): List<Float> {
        val maxW = PaperGeometry.CONTENT_W - 2 * TICK_PAD - TICK_GAP - TICK_DISC
        // Text wraps beside the disc. Each row is at least 15 + 2 × 7 = 29 tall.
        return block.items.filter(String::isNotBlank).take(5).map { t -> maxOf(TICK_DISC + 2 * TICK_PAD, PaperGeometry.textH(t, NoteFont.Body, TICK_PT, maxW, measure) + 2 * TICK_PAD) }
    }

    fun homeworkHeight(
        block: SlideBlock.RecapTicks,
        measure: TextMeasure,
    ): Float {
        // A null or blank homework measures 0.
        val hw = block.homework?.takeIf(String::isNotBlank) ?: return 0f
        return maxOf(HOMEWORK_MIN_H, PaperGeometry.textH(hw, NoteFont.Title, HOMEWORK_PT, PaperGeometry.CONTENT_W - 2 * HOMEWORK_PAD, measure) + 2 * HOMEWORK_PAD)
    }
}
