/*
 * Turns a slide's single content block into rectangles on a fixed 960×540 pt canvas, using a
 * TextMeasure for every wrapped text height. layout tries each size in BODY_LADDER, adds up the
 * block's parts through the per-block height functions, and takes the first size that fits the 446
 * pt content band, then anchors the block in that band. The per-block geometry functions take the
 * resulting LaidOutSlide and rebuild the same stack from the top down, reusing the same height
 * helpers and column-width functions so that measured and drawn heights agree. allBoxes returns
 * the act bar followed by every box of whichever geometry applies. The object holds no mutable
 * state, so each call depends only on its arguments and the measurer.
 */
package com.gardetia.munja.core.slides.layout

import com.gardetia.munja.core.notes.FigureLabel
import com.gardetia.munja.core.notes.LabelSide
import com.gardetia.munja.core.notes.NoteFont
import com.gardetia.munja.core.notes.TextMeasure
import com.gardetia.munja.core.slides.Slide
import com.gardetia.munja.core.slides.SlideBlock
import com.gardetia.munja.core.slides.SlidesLimits
import com.gardetia.munja.core.slides.WorkOutItem

/**
 * Pure geometry that turns a [Slide]'s typed [SlideBlock] + the real measurements from
 * [TextMeasure] into concrete, non-overlapping boxes on a
 * 960×540 pt canvas. No Android types.
 *
 * The *model* never carries geometry; the engine measures each part and assigns rects
 * that cannot intersect.
 *
 * The canvas is split into:
 *  • an **act bar** down the left edge ([ACT_BAR_W]);
 *  • a **content area**, [CONTENT_X]..[CONTENT_X] + [CONTENT_W] × [CONTENT_TOP]..[CONTENT_BOTTOM]
 *    — the slide less its margins. Everything the slide says lives here.
 */
object SlideLayoutEngine {

    // ---- Canvas (16:9) ------------------------------------------------------------
    const val SLIDE_W = 960f
    /**
     * Together with SLIDE_W this gives the 16:9 canvas that every other constant is measured
     * against; the act bar runs the full 540 pt height.
     */
    const val SLIDE_H = 540f

    /** The band down the left edge. Every content slide wears it at the same width. */
    const val ACT_BAR_W = 9f

    /** Margin around the content area. */
    const val MARGIN_X = 62f
    /**
     * Top and bottom margins differ, so the content band is not vertically symmetric: it runs from
     * y = 50 to y = 496.
     */
    const val MARGIN_TOP = 50f
    const val MARGIN_BOTTOM = 44f

    /** Space between the two key areas on the fronts (copy, visual). */
    const val COLUMN_GAP = 36f

    /** Where content begins. Left edge clears the [ACT_BAR_W] band. */
    const val CONTENT_X = MARGIN_X
    const val CONTENT_TOP = MARGIN_TOP
    /**
     * 836 pt: 960 less 62 pt on each side, so content runs from x = 62 to x = 898, well clear of
     * the 9 pt act bar.
     */
    const val CONTENT_W = SLIDE_W - 2f * MARGIN_X
    const val CONTENT_BOTTOM = SLIDE_H - MARGIN_BOTTOM
    /**
     * 446 pt (496 − 50). layout compares each block's summed need against this, with EPS of slack.
     */
    const val CONTENT_H = CONTENT_BOTTOM - CONTENT_TOP

    /** Float-equality slack in points. */
    const val EPS = 0.01f

    // ---- Type -----------------------------------------------------------------------
    const val BODY_PT = 30f
    /**
     * Equal to the last step of BODY_LADDER, the size layout falls back to when no step fits.
     */
    const val TYPE_FLOOR = 21f

    /** Estimated width of one character in a pill, as a share of its type size. */
    const val PILL_EM = 0.75f

    // ---- Title and big idea ---------------------------------------------------------
    const val TITLE_HERO_W = 340f
    /**
     * While the hero is kept, the title card's needed height is never below 300 pt, because
     * needsOf takes the larger of the copy and the hero.
     */
    const val TITLE_HERO_H = 300f
    const val TITLE_SUBLINE_GAP = 20f
    /**
     * Both sides of the square idea disc; like the title hero, it is a floor on the big idea's
     * needed height while the disc is kept.
     */
    const val IDEA_DISC = 292f
    const val IDEA_TAG_GAP = 28f
    const val TAG_PAD_H = 21f
    const val TAG_PAD_V = 12f
    /**
     * The short accent rule under an eyebrow has this width whatever the width of the copy column.
     */
    const val RULE_W = 112.5f

    // ---- Labelled figure ------------------------------------------------------------
    const val FIG_HEAD_GAP = 20f
    const val FIG_CAPTION_GAP = 14f
    /**
     * The art never gets less height than this, in measurement and in placement alike, even when
     * there are no labels at all.
     */
    const val FIG_ART_MIN_H = 150f
    /**
     * Each side that has labels takes FIG_LABEL_W + FIG_LABEL_GAP = 192 pt away from the art's
     * width.
     */
    const val FIG_LABEL_W = 170f
    const val FIG_LABEL_GAP = 22f
    const val FIG_LABEL_V_GAP = 16f
    const val FIG_LABEL_DETAIL_GAP = 4f

    // ---- Word equation --------------------------------------------------------------
    const val EQ_BAND_GAP = 28f
    /**
     * A band is at least 120 pt tall; side text taller than 39 pt (120 − 2 × 40.5) makes it grow.
     */
    const val EQ_BAND_MIN_H = 120f
    const val EQ_BAND_PAD_H = 36f
    const val EQ_BAND_PAD_V = 40.5f
    /**
     * The arrow sits between two equal sides; after the 36 pt padding on each side, each side gets
     * (836 − 60 − 72) / 2 = 352 pt.
     */
    const val EQ_ARROW_W = 60f
    const val EQ_CONDITION_GAP = 8f

    // ---- Board moment ---------------------------------------------------------------
    const val BOARD_PLATE_PAD_H = 39f
    const val BOARD_PLATE_PAD_V = 41f
    const val BOARD_CHALK_GAP = 22f
    /**
     * The note column has a fixed width; the plate takes what is left, 836 − 218 − 36 = 582 pt.
     */
    const val BOARD_NOTE_W = 218f
    const val BOARD_NOTE_PAD = 26f
    const val BOARD_GLYPH_H = 52f
    const val BOARD_GLYPH_GAP = 14f

    // ---- Activity -------------------------------------------------------------------
    const val ACTIVITY_TIMER = 225f
    const val ACTIVITY_MATERIAL_GAP = 30f
    const val TIMER_CAPTION_GAP = 10f
    /**
     * A chip's width is its estimated pill text width plus 15 pt on each side; its height is one
     * 1.4× text line plus 11 pt above and below.
     */
    const val CHIP_PAD_H = 15f
    const val CHIP_PAD_V = 11f
    const val CHIP_GAP = 13.5f

    // ---- Work it out ----------------------------------------------------------------
    const val WORK_HEAD_GAP = 26f
    const val WORK_ROW_GAP = 16.5f
    const val WORK_ROW_MIN_H = 54f
    /**
     * The numeral marker is a square of this side, centred vertically in its row.
     */
    const val WORK_NUM = 43.5f
    const val WORK_COL_GAP = 13.5f
    /**
     * The answer cell sits flush with the content's right edge at x = 665.5. Prompt text fills the
     * 533 pt between the numeral and the cell, with WORK_COL_GAP on both sides.
     */
    const val WORK_ANSWER_W = 232.5f
    const val WORK_CELL_PAD = 8f

    // ---- Compare the two ------------------------------------------------------------
    const val COMPARE_HEAD_GAP = 22f
    const val COMPARE_MIN_H = 200f
    const val COMPARE_GAP = 21f
    const val COMPARE_PAD_H = 24f
    const val COMPARE_PAD_V = 22.5f
    /**
     * Within each 407.5 pt card this goes to the art; after the padding and the art gap, 184 pt is
     * left for the title and the lines.
     */
    const val COMPARE_ART_W = 157.5f
    const val COMPARE_ART_GAP = 18f
    const val COMPARE_TITLE_GAP = 11f

    // ---- Recap ----------------------------------------------------------------------
    const val RECAP_HEAD_GAP = 23f
    /**
     * A tick row is never shorter than the disc, even when its text is a single short line.
     */
    const val TICK_DISC = 37.5f
    const val TICK_GAP = 12f
    const val TICK_ROW_GAP = 13.5f
    const val TEASER_GAP = 12f
    /**
     * The homework box keeps this height even when its text is shorter.
     */
    const val HOMEWORK_MIN_H = 54f
    const val HOMEWORK_PAD_H = 22.5f
    const val HOMEWORK_PAD_V = 16.5f
    const val HOMEWORK_TAG_GAP = 18f

    /**
     * The type ladder. The engine starts at the baseline and steps down only when the block
     * would not otherwise fit in one clean canvas.
     */
    val BODY_LADDER = listOf(30f, 27f, 24f, 21f)

    /**
     * Measure [slide]'s block, choose the largest baseline-or-smaller type that fits the one
     * clean canvas, then position every part. If even the floor overflows, it is laid out at
     * the floor and anchored to the top.
     */
    fun layout(
        slide: Slide,
        measure: TextMeasure,
        context: SlideContext = SlideContext(),
    ): LaidOutSlide {
        // With no block there is nothing to measure, so the result uses the baseline size, no
        // overflow and a zero-height band at the content top.
        val block = slide.block
            ?: return LaidOutSlide(slide, BODY_PT, false, CONTENT_TOP, 0f)

        // Sizes are tried largest first, so the first fit is the biggest usable size; a block
        // needing 470 pt at 30 and 430 pt at 27 is set at 27.
        for (pt in BODY_LADDER) {
            val need = needsOf(block, slide, SlideTypeScale.of(pt), measure, context, dropDecoration = false)
            // The EPS slack stops a need equal to CONTENT_H, give or take float rounding, from
            // counting as overflow.
            if (need <= CONTENT_H + EPS) return anchored(slide, pt, need, overflow = false, dropDecoration = false)
        }
        // Only a title or idea card has a decorative circle. If the words themselves were too tall, shed
        // only that shape, then keep the normal type-size logic.
        if (canDropDecoration(block)) {
            // This second pass runs only for blocks with a decorative shape. Every size is retried
            // with the copy at the full content width and without the shape's height floor.
            for (pt in BODY_LADDER) {
                val need = needsOf(block, slide, SlideTypeScale.of(pt), measure, context, dropDecoration = true)
                if (need <= CONTENT_H + EPS) return anchored(slide, pt, need, overflow = false, dropDecoration = true)
            }
        }

        // Nothing fit, so the block is set at the floor size, drops its decoration if it has one,
        // and is reported as overflowing, which makes anchored pin it to the top.
        val pt = BODY_LADDER.last()
        val dropDecoration = canDropDecoration(block)
        val need = needsOf(block, slide, SlideTypeScale.of(pt), measure, context, dropDecoration)
        return anchored(slide, pt, need, overflow = true, dropDecoration = dropDecoration)
    }

    /**
     * True for exactly the two block kinds whose needed height includes a decorative shape.
     */
    fun canDropDecoration(block: SlideBlock): Boolean =
        block is SlideBlock.TitleCard || block is SlideBlock.BigIdea

    /** Place a block, vertically centring it in the content band when it centres and fits. */
    private fun anchored(slide: Slide, pt: Float, need: Float, overflow: Boolean, dropDecoration: Boolean): LaidOutSlide {
        val block = slide.block
        // A figure, comparison or recap wants to **fill** the canvas, not float in
        // the middle of a mostly empty slide.
        val height = if (block != null && fills(block)) CONTENT_H else need
        // Overflowing blocks and kinds that do not centre start at CONTENT_TOP. Centring kinds
        // move down by half the spare height: a need of 300 gives a top of 50 + (446 − 300) / 2 =
        // 123. The clamp holds the top at CONTENT_TOP if the height goes past the band by up to
        // EPS.
        val top = if (overflow || block == null || !centres(block)) CONTENT_TOP
        else CONTENT_TOP + ((CONTENT_H - height) / 2f).coerceAtLeast(0f)
        // The geometry functions take this result as their laid argument and place every part
        // inside the band it describes.
        return LaidOutSlide(slide, pt, overflow, top, height, dropDecoration)
    }

    /** Whether this block's hero should fill the content height. */
    fun fills(block: SlideBlock): Boolean = when (block) {
        is SlideBlock.LabelledFigure -> true
        is SlideBlock.CompareTwo -> true
        is SlideBlock.RecapTicks -> true
        else -> false
    }

    /**
     * Whether the block sits vertically centred on its fronts. The title, idea, question,
     * equation, board and activity slides do. A dense slide (a figure, a working grid,
     * columns, a tick grid) runs from the top and lets its remaining space fall away at the foot.
     */
    fun centres(block: SlideBlock): Boolean = when (block) {
        is SlideBlock.TitleCard, is SlideBlock.BigIdea,
        is SlideBlock.AskTheClass, is SlideBlock.WordEquation,
        is SlideBlock.BoardMoment, is SlideBlock.ActivityCard -> true
        is SlideBlock.LabelledFigure, is SlideBlock.WorkOut,
        is SlideBlock.CompareTwo, is SlideBlock.RecapTicks -> false
    }

    /**
     * Height the block needs when every part is set at [s]. Mirrors the geometry functions
     * — this is the block minus the act bar, which has no text to wrap.
     */
    private fun needsOf(
        block: SlideBlock,
        slide: Slide,
        s: SlideTypeScale,
        m: TextMeasure,
        context: SlideContext,
        dropDecoration: Boolean,
    ): Float = when (block) {
        is SlideBlock.TitleCard -> if (dropDecoration) {
            // Without its hero the title card can shrink to its copy column.
            titleCopyH(block, s, m, context, wide = true)
        } else maxOf(titleCopyH(block, s, m, context, wide = false), TITLE_HERO_H)
        is SlideBlock.BigIdea -> if (dropDecoration) {
            // Works like the title card: without the disc the sentence wraps across the full 836
            // pt, and the 292 pt floor no longer applies.
            ideaCopyH(block, s, m, context, wide = true)
        } else maxOf(ideaCopyH(block, s, m, context, wide = false), IDEA_DISC)
        is SlideBlock.AskTheClass -> askCopyH(block, s, m, context)
        is SlideBlock.LabelledFigure -> figureNeedsH(block, slide, s, m, context)
        is SlideBlock.WordEquation -> equationNeedsH(block, slide, s, m, context)
        is SlideBlock.BoardMoment -> maxOf(boardPlateH(block, s, m, context), boardNoteH(block, s, m))
        is SlideBlock.ActivityCard -> maxOf(activityCopyH(block, s, m, context), ACTIVITY_TIMER)
        is SlideBlock.WorkOut -> workOutNeedsH(block, slide, s, m, context)
        is SlideBlock.CompareTwo -> compareNeedsH(block, slide, s, m, context)
        is SlideBlock.RecapTicks -> recapNeedsH(block, slide, s, m, context)
    }

    // ---- The one eyebrow each layout chooses ------------------------------------

    fun eyebrowFor(block: SlideBlock, context: SlideContext): String {
        // Every eyebrow has an English form and a Marathi form, and this flag picks between them.
        val mr = context.marathi
        // A non-blank kicker in the context replaces the title card's default eyebrow, and a
        // non-blank pairing replaces the activity card's. Null or blank values fall back to the
        // fixed label.
        return when (block) {
            is SlideBlock.TitleCard -> context.kicker?.takeIf { it.isNotBlank() }
                ?: if (mr) "आजचा तास" else "Today's lesson"
            is SlideBlock.BigIdea -> if (mr) "मुख्य कल्पना" else "The big idea"
            is SlideBlock.AskTheClass -> if (mr) "वर्गाला विचारा" else "Ask the class"
            is SlideBlock.LabelledFigure -> if (mr) "आत पाहूया" else "Look inside"
            is SlideBlock.WordEquation -> if (mr) "शब्द-समीकरण" else "The word equation"
            is SlideBlock.BoardMoment -> if (mr) "फळ्यावर लिहा" else "On the board"
            is SlideBlock.ActivityCard -> block.pairing?.takeIf { it.isNotBlank() }
                ?: if (mr) "एकत्र करूया" else "Together"
            is SlideBlock.WorkOut -> if (mr) "सोडवूया" else "Work it out"
            is SlideBlock.CompareTwo -> if (mr) "दोन्ही पाहा" else "Compare the two"
            is SlideBlock.RecapTicks -> if (mr) "घंटेच्या आधी" else "Before the bell"
        }
    }

    /** The board plate's small uppercase header. */
    fun boardHeader(context: SlideContext): String =
        if (context.marathi) "फळ्यावर लिहा" else "WRITE ON THE BOARD"

    /**
     * homeworkH and recapGeometry both estimate the tag width from this string, so their widths
     * agree.
     */
    fun homeworkTag(context: SlideContext): String =
        if (context.marathi) "गृहपाठ" else "HOMEWORK"

    /** Shown at the foot of the activity timer. */
    fun timerCaption(context: SlideContext): String =
        if (context.marathi) "सुरू करण्यासाठी स्पर्श करा" else "tap to start"

    /** A WorkOut's title is its inner subject ("Add half"); everything else is the
     *  slide's own title. Render and measure share this so they cannot diverge. */
    fun headingFor(slide: Slide, block: SlideBlock): String {
        // The return inside let leaves headingFor with the WorkOut title; a null or blank title
        // falls through to the slide's own title.
        if (block is SlideBlock.WorkOut) block.title?.takeIf { it.isNotBlank() }?.let { return it }
        return slide.title
    }

    // ---- Measured heights ---------------------------------------------------------

    /** Eyebrow → gap → rule → gap. Shared by every centred layout so they align. */
    private fun preambleH(eyebrow: String, w: Float, s: SlideTypeScale, m: TextMeasure): Float =
        textH(eyebrow, NoteFont.Title, s.eyebrow, w, m) + EYEBROW_GAP + RULE_H + RULE_GAP

    /**
     * Every preamble uses these: the eyebrow, then 12 pt, the 7.5 pt rule, then 18 pt, which adds
     * 37.5 pt to the eyebrow's own height.
     */
    const val EYEBROW_GAP = 12f
    const val RULE_H = 7.5f
    const val RULE_GAP = 18f

    /**
     * Adds up the title copy stack at 460 pt wide, or 836 pt when wide; titleGeometry recomputes
     * this same total to centre the stack.
     */
    private fun titleCopyH(title: SlideBlock.TitleCard, s: SlideTypeScale, m: TextMeasure, context: SlideContext, wide: Boolean): Float {
        val w = titleCopyW(wide)
        var h = preambleH(eyebrowFor(title, context), w, s, m)
        h += textH(title.heading, NoteFont.Display, s.heading, w, m)
        // A blank subline adds neither its height nor its gap.
        title.subline?.takeUnless { it.isBlank() }?.let {
            h += TITLE_SUBLINE_GAP + textH(it, NoteFont.Body, s.body, w, m)
        }
        return h
    }

    private fun ideaCopyH(idea: SlideBlock.BigIdea, s: SlideTypeScale, m: TextMeasure, context: SlideContext, wide: Boolean): Float {
        val w = ideaCopyW(wide)
        var h = preambleH(eyebrowFor(idea, context), w, s, m)
        h += textH(idea.sentence, NoteFont.Display, s.statement, w, m)
        idea.tag?.takeUnless { it.isBlank() }?.let {
            // The tag is a pill: its text height plus 12 pt of padding above and below, after a 28
            // pt gap.
            h += IDEA_TAG_GAP + textH(it, NoteFont.Title, s.tag, w, m) + TAG_PAD_V * 2
        }
        return h
    }

    private fun askCopyH(ask: SlideBlock.AskTheClass, s: SlideTypeScale, m: TextMeasure, context: SlideContext): Float {
        val w = CONTENT_W
        var h = preambleH(eyebrowFor(ask, context), w, s, m)
        h += textH(ask.question, NoteFont.Display, s.question, w, m)
        ask.instruction?.takeUnless { it.isBlank() }?.let {
            // The instruction row is at least one 1.4× line tall, so the hands strip has height
            // even for short text. The text wraps in the 774 pt left beside the 62 pt strip.
            h += ASK_HANDS_GAP + maxOf(s.instruction * 1.4f, textH(it, NoteFont.Title, s.instruction, CONTENT_W - HAND_STRIP_W, m))
        }
        return h
    }

    /**
     * Covers everything in the figure except the art: eyebrow, heading and caption with their
     * gaps. The caption is counted here even though it is drawn below the art.
     */
    private fun figureFixedH(fig: SlideBlock.LabelledFigure, slide: Slide, s: SlideTypeScale, m: TextMeasure, context: SlideContext): Float {
        val w = CONTENT_W
        var h = textH(eyebrowFor(fig, context), NoteFont.Title, s.eyebrow, w, m) + EYEBROW_GAP
        h += textH(headingFor(slide, fig), NoteFont.Display, s.sectionTitle, w, m) + FIG_HEAD_GAP
        fig.caption?.takeUnless { it.isBlank() }?.let {
            h += textH(it, NoteFont.Body, s.caption, w, m) + FIG_CAPTION_GAP
        }
        return h
    }

    private fun figureNeedsH(fig: SlideBlock.LabelledFigure, slide: Slide, s: SlideTypeScale, m: TextMeasure, context: SlideContext): Float {
        // The art must be at least as tall as either label column so that the stacked labels fit
        // beside it; columns of 180 and 90 pt give 180 pt of art.
        val (leftH, rightH) = labelColumnHeights(fig, s, m)
        val art = maxOf(FIG_ART_MIN_H, leftH, rightH)
        return figureFixedH(fig, slide, s, m, context) + art
    }

    private fun equationNeedsH(eq: SlideBlock.WordEquation, slide: Slide, s: SlideTypeScale, m: TextMeasure, context: SlideContext): Float {
        val w = CONTENT_W
        // Unlike the centred cards there is no rule here: the eyebrow, a gap, the heading, then
        // the band gap and the band.
        return textH(eyebrowFor(eq, context), NoteFont.Title, s.eyebrow, w, m) + EYEBROW_GAP +
            textH(headingFor(slide, eq), NoteFont.Display, s.sectionTitle, w, m) +
            equationBandGap(eq, s, m) + equationBandH(eq, s, m)
    }

    /** Space between the equation's heading and the band. A present condition grows it. */
    fun equationBandGap(eq: SlideBlock.WordEquation, s: SlideTypeScale, m: TextMeasure): Float {
        // A null or blank condition leaves the plain 28 pt gap.
        val condition = eq.condition?.takeIf { it.isNotBlank() } ?: return EQ_BAND_GAP
        // The condition is drawn inside this gap above the arrow, so the gap grows to its height
        // plus 8 pt on each side; a 20 pt condition gives max(28, 36) = 36.
        return maxOf(EQ_BAND_GAP, textH(condition, NoteFont.Title, s.condition, CONTENT_W, m) + EQ_CONDITION_GAP * 2f)
    }

    private fun equationBandH(eq: SlideBlock.WordEquation, s: SlideTypeScale, m: TextMeasure): Float {
        val side = equationSideW()
        // Both sides are measured at the same 352 pt width, and the band takes the taller one.
        val text = maxOf(
            textH(eq.left, NoteFont.Title, s.equationSide, side, m),
            textH(eq.right, NoteFont.Title, s.equationSide, side, m),
        )
        return maxOf(EQ_BAND_MIN_H, text + EQ_BAND_PAD_V * 2f)
    }

    private fun boardPlateH(board: SlideBlock.BoardMoment, s: SlideTypeScale, m: TextMeasure, context: SlideContext): Float {
        // Plate text wraps inside the plate less its horizontal padding, 582 − 78 = 504 pt.
        val w = boardPlateW() - BOARD_PLATE_PAD_H * 2f
        return textH(boardHeader(context), NoteFont.Title, s.eyebrow, w, m) +
            BOARD_PLATE_PAD_V * 2f + BOARD_CHALK_GAP +
            textH(board.boardText, NoteFont.Title, s.boardText, w, m)
    }

    private fun boardNoteH(board: SlideBlock.BoardMoment, s: SlideTypeScale, m: TextMeasure): Float {
        val w = BOARD_NOTE_W - BOARD_NOTE_PAD * 2f
        // The note's height is the padding twice, the fixed glyph and its gap, then the
        // instruction wrapped at 218 − 52 = 166 pt.
        return BOARD_NOTE_PAD * 2f + BOARD_GLYPH_H + BOARD_GLYPH_GAP +
            textH(board.instruction, NoteFont.Title, s.instruction, w, m)
    }

    private fun activityCopyH(act: SlideBlock.ActivityCard, s: SlideTypeScale, m: TextMeasure, context: SlideContext): Float {
        val w = activityCopyW()
        var h = preambleH(eyebrowFor(act, context), w, s, m)
        h += textH(act.instruction, NoteFont.Display, s.activityHeading, w, m)
        val rows = chipRows(act, s)
        // Chips come after a 30 pt gap; n rows cost n chip heights plus n − 1 gaps. With no
        // materials nothing is added.
        if (rows > 0) h += ACTIVITY_MATERIAL_GAP + rows * chipH(s) + CHIP_GAP * (rows - 1)
        return h
    }

    /** How many rows the chip line needs at this size. A greedy wrap, identical to [activityGeometry]'s. */
    fun chipRows(act: SlideBlock.ActivityCard, s: SlideTypeScale): Int {
        val chips = materials(act)
        if (chips.isEmpty()) return 0
        val w = activityCopyW()
        // Rows start at one because an empty list has already returned zero.
        var rows = 1
        var rowW = 0f
        for (c in chips) {
            val cw = pillWidth(c, s.instruction) + CHIP_PAD_H * 2f
            // rowW already includes the gap after the previous chip, so a chip wraps when it and
            // that gap would pass 575 pt. A chip alone in a row never wraps, however wide it is.
            // With three 250 pt chips, rowW goes to 263.5, then 527, and 527 + 250 > 575 starts
            // row 2.
            if (rowW + cw > w && rowW > 0f) { rows++; rowW = 0f }
            rowW += cw + CHIP_GAP
        }
        return rows
    }

    private fun workOutNeedsH(block: SlideBlock.WorkOut, slide: Slide, s: SlideTypeScale, m: TextMeasure, context: SlideContext): Float {
        val w = CONTENT_W
        var h = textH(eyebrowFor(block, context), NoteFont.Title, s.eyebrow, w, m) + EYEBROW_GAP
        h += textH(headingFor(slide, block), NoteFont.Display, s.sectionTitle, w, m) + WORK_HEAD_GAP
        // Gaps go only between rows, so n rows add n − 1 gaps.
        workOutRowHeights(block, s, m).forEachIndexed { i, rh -> h += (if (i > 0) WORK_ROW_GAP else 0f) + rh }
        return h
    }

    private fun compareNeedsH(block: SlideBlock.CompareTwo, slide: Slide, s: SlideTypeScale, m: TextMeasure, context: SlideContext): Float {
        val w = CONTENT_W
        var h = textH(eyebrowFor(block, context), NoteFont.Title, s.eyebrow, w, m) + EYEBROW_GAP
        h += textH(headingFor(slide, block), NoteFont.Display, s.sectionTitle, w, m) + COMPARE_HEAD_GAP
        // The card row is never measured below 200 pt, the same minimum compareGeometry gives its
        // cards.
        h += maxOf(COMPARE_MIN_H, compareTextH(block, s, m))
        return h
    }

    private fun compareTextH(block: SlideBlock.CompareTwo, s: SlideTypeScale, m: TextMeasure): Float {
        val w = compareTextW()
        // Only the first COMPARE_CARDS cards count. Cards share one row, so the tallest card sets
        // the height.
        return block.cards.take(SlidesLimits.COMPARE_CARDS).fold(0f) { acc, card ->
            var h = textH(card.title, NoteFont.Title, s.cardTitle, w, m) + COMPARE_PAD_V * 2f
            val lines = card.lines.filter { it.isNotBlank() }.take(SlidesLimits.MAX_COMPARE_LINES)
            // Measurement joins the first three non-blank lines, the same ones compareGeometry
            // draws, so the measured height matches the drawn one.
            if (lines.isNotEmpty()) h += COMPARE_TITLE_GAP + textH(lines.joinToString(" "), NoteFont.Body, s.cardLine, w, m)
            maxOf(acc, h)
        }
    }

    private fun recapNeedsH(block: SlideBlock.RecapTicks, slide: Slide, s: SlideTypeScale, m: TextMeasure, context: SlideContext): Float {
        val w = CONTENT_W
        var h = textH(eyebrowFor(block, context), NoteFont.Title, s.eyebrow, w, m) + EYEBROW_GAP
        h += textH(headingFor(slide, block), NoteFont.Display, s.sectionTitle, w, m) + RECAP_HEAD_GAP
        h += tickGridH(block, s, m)
        // The teaser and the homework each add their own 12 pt gap, and only when they are
        // non-blank. recapGeometry pins both to the foot, so this total only decides fit and type
        // size.
        block.teaser?.takeUnless { it.isBlank() }?.let {
            h += TEASER_GAP + textH(it, NoteFont.Body, s.caption, w, m)
        }
        block.homework?.takeUnless { it.isBlank() }?.let {
            h += TEASER_GAP + homeworkH(it, s, m, context)
        }
        return h
    }

    // ---- Activity shared pieces -------------------------------------------------

    fun materials(act: SlideBlock.ActivityCard): List<String> =
        act.materials.filter { it.isNotBlank() }.take(SlidesLimits.MAX_MATERIALS)

    /** Height of one chip — its text line plus padding. */
    private fun chipH(s: SlideTypeScale): Float = s.instruction * 1.4f + CHIP_PAD_V * 2f

    // ---- Placement (no Android types; the painters draw in these) ----------------

    /** Where the big title card's parts go. Same preamble arithmetic as measurement. */
    fun titleGeometry(
        block: SlideBlock.TitleCard,
        laid: LaidOutSlide,
        m: TextMeasure,
        context: SlideContext = SlideContext(),
    ): TitleGeometry {
        // The type scale comes from the laid-out slide, so every height here repeats one that was
        // measured during layout.
        val s = laid.type
        val x = CONTENT_X
        val w = titleCopyW(laid.wide)
        val copyH = titleCopyH(block, s, m, context, laid.wide)
        // The copy stack is centred inside the laid band on its own: a 446 pt band with 250 pt of
        // copy starts the stack 98 pt down.
        val top = laid.contentY + ((laid.contentH - copyH) / 2f).coerceAtLeast(0f)

        val eyebrowH = textH(eyebrowFor(block, context), NoteFont.Title, s.eyebrow, w, m)
        val eyebrow = SlideRect("title/eyebrow", x, top, w, eyebrowH)
        val ruleY = top + eyebrowH + EYEBROW_GAP
        val rule = SlideRect("title/rule", x, ruleY, RULE_W, RULE_H)
        val headingY = ruleY + RULE_H + RULE_GAP
        val headingH = textH(block.heading, NoteFont.Display, s.heading, w, m)
        val heading = SlideRect("title/heading", x, headingY, w, headingH)
        val subline = block.subline?.takeUnless { it.isBlank() }?.let {
            val y = headingY + headingH + TITLE_SUBLINE_GAP
            SlideRect("title/subline", x, y, w, textH(it, NoteFont.Body, s.body, w, m))
        }
        // When wide there is no hero. Otherwise the 340×300 hero sits flush right at x = 558, 36
        // pt clear of the 460 pt copy column, and is centred in the band apart from the copy.
        val disc = if (laid.wide) null else {
            val discY = laid.contentY + ((laid.contentH - TITLE_HERO_H) / 2f).coerceAtLeast(0f)
            SlideRect("title/hero", CONTENT_X + CONTENT_W - TITLE_HERO_W, discY, TITLE_HERO_W, TITLE_HERO_H)
        }
        return TitleGeometry(eyebrow, rule, heading, subline, disc)
    }

    fun bigIdeaGeometry(
        block: SlideBlock.BigIdea,
        laid: LaidOutSlide,
        m: TextMeasure,
        context: SlideContext = SlideContext(),
    ): BigIdeaGeometry {
        val s = laid.type
        val x = CONTENT_X
        val w = ideaCopyW(laid.wide)
        val copyH = ideaCopyH(block, s, m, context, laid.wide)
        // The sentence stack is centred on its own, exactly as in titleGeometry.
        val top = laid.contentY + ((laid.contentH - copyH) / 2f).coerceAtLeast(0f)

        val eyebrowH = textH(eyebrowFor(block, context), NoteFont.Title, s.eyebrow, w, m)
        val eyebrow = SlideRect("idea/eyebrow", x, top, w, eyebrowH)
        val ruleY = top + eyebrowH + EYEBROW_GAP
        val rule = SlideRect("idea/rule", x, ruleY, RULE_W, RULE_H)
        val sentenceY = ruleY + RULE_H + RULE_GAP
        val sentenceH = textH(block.sentence, NoteFont.Display, s.statement, w, m)
        val sentence = SlideRect("idea/sentence", x, sentenceY, w, sentenceH)
        val tag = block.tag?.takeUnless { it.isBlank() }?.let {
            val tagH = textH(it, NoteFont.Title, s.tag, w, m) + TAG_PAD_V * 2
            // The tag pill's width is estimated from its character count and capped at the copy
            // width, so a long tag cannot run into the disc.
            val tagW = (pillWidth(it, s.tag) + TAG_PAD_H * 2f).coerceAtMost(w)
            SlideRect("idea/tag", x, sentenceY + sentenceH + IDEA_TAG_GAP, tagW, tagH)
        }
        val disc = if (laid.wide) null else {
            val discY = laid.contentY + ((laid.contentH - IDEA_DISC) / 2f).coerceAtLeast(0f)
            // The disc sits flush right at x = 606, which leaves the 36 pt gap after the 508 pt
            // copy column.
            SlideRect("idea/disc", CONTENT_X + CONTENT_W - IDEA_DISC, discY, IDEA_DISC, IDEA_DISC)
        }
        return BigIdeaGeometry(eyebrow, rule, sentence, tag, disc)
    }

    fun askGeometry(
        block: SlideBlock.AskTheClass,
        laid: LaidOutSlide,
        m: TextMeasure,
        context: SlideContext = SlideContext(),
    ): AskGeometry {
        val s = laid.type
        // No centring happens here: the laid band's top is used as it is, and the stack below
        // repeats askCopyH step by step.
        var y = laid.contentY
        val eyebrowH = textH(eyebrowFor(block, context), NoteFont.Title, s.eyebrow, CONTENT_W, m)
        val eyebrow = SlideRect("ask/eyebrow", CONTENT_X, y, CONTENT_W, eyebrowH)
        y += eyebrowH + EYEBROW_GAP
        val rule = SlideRect("ask/rule", CONTENT_X, y, RULE_W, RULE_H)
        y += RULE_H + RULE_GAP

        val qH = textH(block.question, NoteFont.Display, s.question, CONTENT_W, m)
        val question = SlideRect("ask/question", CONTENT_X, y, CONTENT_W, qH)
        y += qH + ASK_HANDS_GAP

        // Without an instruction, both the hands strip and the instruction box are null.
        val instruction = block.instruction?.takeUnless { it.isBlank() } ?: return AskGeometry(eyebrow, rule, question, null, null)
        // Uses the same height rule as askCopyH, so the strip and the text box share one height.
        val iH = maxOf(s.instruction * 1.4f, textH(instruction, NoteFont.Title, s.instruction, CONTENT_W - HAND_STRIP_W, m))
        val hands = SlideRect("ask/hands", CONTENT_X, y, HAND_STRIP_W, iH)
        val instructionX = CONTENT_X + HAND_STRIP_W
        val instructionBox = SlideRect("ask/instruction", instructionX, y, CONTENT_X + CONTENT_W - instructionX, iH)
        return AskGeometry(eyebrow, rule, question, instructionBox, hands)
    }

    fun figureGeometry(
        block: SlideBlock.LabelledFigure,
        laid: LaidOutSlide,
        m: TextMeasure,
        context: SlideContext = SlideContext(),
    ): FigureGeometry {
        val s = laid.type
        var y = laid.contentY
        val x = CONTENT_X
        val w = CONTENT_W

        val eyebrowH = textH(eyebrowFor(block, context), NoteFont.Title, s.eyebrow, w, m)
        val eyebrow = SlideRect("figure/eyebrow", x, y, w, eyebrowH)
        y += eyebrowH + EYEBROW_GAP

        val headingH = textH(headingFor(laid.slide, block), NoteFont.Display, s.sectionTitle, w, m)
        val heading = SlideRect("figure/heading", x, y, w, headingH)
        y += headingH + FIG_HEAD_GAP

        val caption = block.caption?.takeUnless { it.isBlank() }
        val captionH = caption?.let { textH(it, NoteFont.Body, s.caption, w, m) } ?: 0f
        // captionGap is the space held back below the art for the caption and its gap; it is zero
        // when there is no caption.
        val captionGap = if (caption == null) 0f else captionH + FIG_CAPTION_GAP

        // Top labels join the left column and bottom labels join the right. The indices are kept
        // so each box carries its position in the full label list.
        val left = block.labels.withIndex().filter { it.value.side == LabelSide.Left || it.value.side == LabelSide.Top }
        val right = block.labels.withIndex().filter { it.value.side == LabelSide.Right || it.value.side == LabelSide.Bottom }
        val (leftH, rightH) = labelColumnHeights(block, s, m)

        val artY = y
        // The art stretches to the band's bottom less the caption space, but never below 150 pt.
        // Art starting at y = 170 in a band ending at 496, with a 40 pt caption gap, gets 286 pt.
        val artH = maxOf(FIG_ART_MIN_H, (laid.contentY + laid.contentH) - artY - captionGap)
        val leftW = if (left.isEmpty()) 0f else FIG_LABEL_W + FIG_LABEL_GAP
        val rightW = if (right.isEmpty()) 0f else FIG_LABEL_W + FIG_LABEL_GAP
        // Each side with labels costs 192 pt, so with labels on both sides the art gets 836 − 384
        // = 452 pt. It never narrows below 120 pt.
        val artW = (w - leftW - rightW).coerceAtLeast(120f)
        val artX = x + leftW
        val art = SlideRect("figure/art", artX, artY, artW, artH)

        val labels = ArrayList<SlideLabelBox>(block.labels.size)
        placeLabels(artY, artH, s, m, artX, artW, labels, left, leftH, leftColumn = true)
        placeLabels(artY, artH, s, m, artX, artW, labels, right, rightH, leftColumn = false)
        // Both columns are built first, then the combined list is re-sorted by the reveal
        // comparator, so the list order is not column order.
        labels.sortWith(SlideLabelBoxRevealComparator())

        val captionRect = caption?.let {
            // The caption goes 14 pt under the art, in the space that captionGap held back.
            SlideRect("figure/caption", x, artY + artH + FIG_CAPTION_GAP, w, captionH)
        }
        return FigureGeometry(eyebrow, heading, block.figure, art, labels, captionRect)
    }

    /**
     * Distribute the side-notes down beside the figure so they sit **next to**
     * what they point at and **cannot overlap each other** — the engine stacks and
     * centres whole boxes.
     */
    private fun placeLabels(
        artY: Float,
        artH: Float,
        s: SlideTypeScale,
        m: TextMeasure,
        artX: Float,
        artW: Float,
        out: ArrayList<SlideLabelBox>,
        side: List<IndexedValue<FigureLabel>>,
        colH: Float,
        leftColumn: Boolean,
    ) {
        if (side.isEmpty()) return
        // Left labels start at the content's left edge, x = 62; right labels end at its right
        // edge, starting at x = 728.
        val colX = if (leftColumn) CONTENT_X else CONTENT_X + CONTENT_W - FIG_LABEL_W
        // The whole column is centred on the art: a 200 pt column beside 300 pt of art starts 50
        // pt below the art's top. A column taller than the art starts at its top.
        var y = artY + ((artH - colH) / 2f).coerceAtLeast(0f)
        for (iv in side) {
            val label = iv.value
            val h = labelH(label, s, m)
            // The centre is clamped into the art, so side anchors never point above or below it.
            val centreY = (y + h / 2f).coerceIn(artY, artY + artH)
            // Side labels point level with their own centre; top and bottom labels point into the art.
            val (ax, ay) = when (label.side) {
                LabelSide.Left -> artX + artW * 0.16f to centreY
                LabelSide.Right -> artX + artW * 0.84f to centreY
                LabelSide.Top -> artX + artW * 0.40f to artY + artH * 0.18f
                LabelSide.Bottom -> artX + artW * 0.56f to artY + artH * 0.84f
            }
            out += SlideLabelBox(
                revealIndex = iv.index, label = label,
                x = colX, y = y, w = FIG_LABEL_W, h = h,
                anchorX = ax, anchorY = ay, leftColumn = leftColumn,
            )
            // Boxes stack with a 16 pt gap, the same gap columnHeight counts, so the placed column
            // matches its measured height.
            y += h + FIG_LABEL_V_GAP
        }
    }

    private fun labelH(label: FigureLabel, s: SlideTypeScale, m: TextMeasure): Float {
        // Labels wrap at the full 170 pt column width; a non-blank detail adds a 4 pt gap and its
        // own text.
        var h = textH(label.text, NoteFont.Title, s.label, FIG_LABEL_W, m)
        label.detail?.takeUnless { it.isBlank() }?.let {
            h += FIG_LABEL_DETAIL_GAP + textH(it, NoteFont.Body, s.labelDetail, FIG_LABEL_W, m)
        }
        return h
    }

    private fun columnHeight(s: SlideTypeScale, m: TextMeasure, labels: List<FigureLabel>): Float {
        if (labels.isEmpty()) return 0f
        val heights = labels.sumOf { labelH(it, s, m).toDouble() }.toFloat()
        // n labels are joined by n − 1 gaps, so labels of 40 and 60 pt give 116 pt.
        return heights + FIG_LABEL_V_GAP * (labels.size - 1)
    }

    /** Pair the left and right column heights for a labelled-figure block. */
    private fun labelColumnHeights(block: SlideBlock.LabelledFigure, s: SlideTypeScale, m: TextMeasure): Pair<Float, Float> {
        // Uses the same side grouping as figureGeometry, so the measured column heights match the
        // columns that are placed.
        val left = block.labels.filter { it.side == LabelSide.Left || it.side == LabelSide.Top }
        val right = block.labels.filter { it.side == LabelSide.Right || it.side == LabelSide.Bottom }
        return columnHeight(s, m, left) to columnHeight(s, m, right)
    }

    fun equationGeometry(
        block: SlideBlock.WordEquation,
        laid: LaidOutSlide,
        m: TextMeasure,
        context: SlideContext = SlideContext(),
    ): EquationGeometry {
        val s = laid.type
        var y = laid.contentY
        val x = CONTENT_X
        val w = CONTENT_W

        val eyebrowH = textH(eyebrowFor(block, context), NoteFont.Title, s.eyebrow, w, m)
        val eyebrow = SlideRect("equation/eyebrow", x, y, w, eyebrowH)
        y += eyebrowH + EYEBROW_GAP

        val headingH = textH(headingFor(laid.slide, block), NoteFont.Display, s.sectionTitle, w, m)
        val heading = SlideRect("equation/heading", x, y, w, headingH)
        // The gap between heading and band comes from equationBandGap, which makes room for any
        // condition.
        y += headingH + equationBandGap(block, s, m)

        val bandH = equationBandH(block, s, m)
        val band = SlideRect("equation/band", x, y, CONTENT_W, bandH)
        val sideW = equationSideW()
        val sideY = y + EQ_BAND_PAD_V
        // The side boxes fill the band less its vertical padding, so they get at least 120 − 81 =
        // 39 pt.
        val sideH = bandH - EQ_BAND_PAD_V * 2f
        // Across the band, the left side runs from x = 98 (352 wide), the arrow from 450 (60 wide)
        // and the right side from 510, ending at 862, 36 pt inside the band's edge.
        val left = SlideRect("equation/left", CONTENT_X + EQ_BAND_PAD_H, sideY, sideW, sideH)
        val arrow = SlideRect("equation/arrow", left.right, sideY, EQ_ARROW_W, sideH)
        val right = SlideRect("equation/right", arrow.right, sideY, sideW, sideH)

        val condition = block.condition?.takeUnless { it.isBlank() }?.let {
            val condH = textH(it, NoteFont.Title, s.condition, CONTENT_W, m)
            val condW = (pillWidth(it, s.condition)).coerceAtMost(CONTENT_W)
            // The condition pill is centred over the arrow and sits 8 pt above the band. Its width
            // is the pill estimate capped at CONTENT_W, so it can be wider than the arrow.
            SlideRect("equation/condition", arrow.x + (EQ_ARROW_W - condW) / 2f, y - EQ_CONDITION_GAP - condH, condW, condH)
        }
        return EquationGeometry(eyebrow, heading, band, left, arrow, right, condition)
    }

    fun boardGeometry(
        block: SlideBlock.BoardMoment,
        laid: LaidOutSlide,
        m: TextMeasure,
        context: SlideContext = SlideContext(),
    ): BoardGeometry {
        val s = laid.type
        val plateW = boardPlateW()
        val plateH = boardPlateH(block, s, m, context)
        val noteH = boardNoteH(block, s, m)
        // The plate and the note are each centred in the band on their own, so their tops differ
        // when their heights differ.
        val plateY = laid.contentY + ((laid.contentH - plateH) / 2f).coerceAtLeast(0f)
        val noteY = laid.contentY + ((laid.contentH - noteH) / 2f).coerceAtLeast(0f)
        val plate = SlideRect("board/plate", CONTENT_X, plateY, plateW, plateH)
        val textX = CONTENT_X + BOARD_PLATE_PAD_H
        val textW = plateW - BOARD_PLATE_PAD_H * 2f
        var y = plateY + BOARD_PLATE_PAD_V
        val chalkTitleH = textH(boardHeader(context), NoteFont.Title, s.eyebrow, textW, m)
        val chalkTitle = SlideRect("board/chalk-title", textX, y, textW, chalkTitleH)
        y += chalkTitleH + BOARD_CHALK_GAP
        // Chalk text wraps at 504 pt, the same width boardPlateH measured.
        val text = SlideRect("board/text", textX, y, textW, textH(block.boardText, NoteFont.Title, s.boardText, textW, m))

        // The note sits flush right at x = 680, 36 pt clear of the 582 pt plate.
        val note = SlideRect("board/note", CONTENT_X + CONTENT_W - BOARD_NOTE_W, noteY, BOARD_NOTE_W, noteH)
        val nx = note.x + BOARD_NOTE_PAD
        val nw = BOARD_NOTE_W - BOARD_NOTE_PAD * 2f
        // The glyph spans the note's full width, while the instruction text keeps the 26 pt side
        // padding.
        val glyph = SlideRect("board/note-glyph", note.x, note.y + BOARD_NOTE_PAD, BOARD_NOTE_W, BOARD_GLYPH_H)
        val instruction = SlideRect(
            "board/note-text", nx, glyph.bottom + BOARD_GLYPH_GAP, nw,
            textH(block.instruction, NoteFont.Title, s.instruction, nw, m),
        )
        return BoardGeometry(plate, chalkTitle, text, note, glyph, instruction)
    }

    fun activityGeometry(
        block: SlideBlock.ActivityCard,
        laid: LaidOutSlide,
        m: TextMeasure,
        context: SlideContext = SlideContext(),
    ): ActivityGeometry {
        val s = laid.type
        val x = CONTENT_X
        val w = activityCopyW()
        val copyH = activityCopyH(block, s, m, context)
        // As on the title card, the copy and the timer are centred separately in the band.
        val top = laid.contentY + ((laid.contentH - copyH) / 2f).coerceAtLeast(0f)
        val timerTop = laid.contentY + ((laid.contentH - ACTIVITY_TIMER) / 2f).coerceAtLeast(0f)
        var y = top

        val eyebrowH = textH(eyebrowFor(block, context), NoteFont.Title, s.eyebrow, w, m)
        val eyebrow = SlideRect("activity/eyebrow", x, y, w, eyebrowH)
        y += eyebrowH + EYEBROW_GAP
        val rule = SlideRect("activity/rule", x, y, RULE_W, RULE_H)
        y += RULE_H + RULE_GAP

        val instrH = textH(block.instruction, NoteFont.Display, s.activityHeading, w, m)
        val instruction = SlideRect("activity/instruction", x, y, w, instrH)
        y += instrH + ACTIVITY_MATERIAL_GAP

        val chips = ArrayList<MaterialChip>()
        val h = chipH(s)
        var cx = x
        for (material in materials(block)) {
            val cw = pillWidth(material, s.instruction) + CHIP_PAD_H * 2f
            // Uses the same greedy wrap as chipRows, with cx − x in the role of rowW. A chip moves
            // to a new row when it would pass the 575 pt column and is not first in its row.
            if (cx + cw > x + w && cx > x) { y += h + CHIP_GAP; cx = x }
            // The drawn width is capped at the column width, but cx still moves on by the uncapped
            // width.
            chips += MaterialChip(material, cx, y, cw.coerceAtMost(w), h)
            cx += cw + CHIP_GAP
        }

        // The timer square sits flush right at x = 673, 36 pt clear of the copy column.
        val timerX = CONTENT_X + CONTENT_W - ACTIVITY_TIMER
        val timer = SlideRect("activity/timer", timerX, timerTop, ACTIVITY_TIMER, ACTIVITY_TIMER)
        // The value box is 1.2 times the timer's type size and is centred vertically in the
        // square.
        val timerValueH = s.timer * 1.2f
        val timerValue = SlideRect(
            "activity/timer-value", timerX, timerTop + (ACTIVITY_TIMER - timerValueH) / 2f,
            ACTIVITY_TIMER, timerValueH,
        )
        val captionH = textH(timerCaption(context), NoteFont.Title, s.instruction, ACTIVITY_TIMER, m)
        // The caption sits inside the square, 10 pt above its bottom edge.
        val timerCaption = SlideRect(
            "activity/timer-caption", timerX, timer.bottom - TIMER_CAPTION_GAP - captionH,
            ACTIVITY_TIMER, captionH,
        )

        return ActivityGeometry(eyebrow, rule, instruction, chips, timer, timerValue, timerCaption)
    }

    fun workOutGeometry(
        block: SlideBlock.WorkOut,
        laid: LaidOutSlide,
        m: TextMeasure,
        context: SlideContext = SlideContext(),
    ): WorkOutGeometry {
        val s = laid.type
        val x = CONTENT_X
        val w = CONTENT_W
        var y = laid.contentY
        val eyebrowH = textH(eyebrowFor(block, context), NoteFont.Title, s.eyebrow, w, m)
        val eyebrow = SlideRect("workout/eyebrow", x, y, w, eyebrowH)
        y += eyebrowH + EYEBROW_GAP
        val headingH = textH(headingFor(laid.slide, block), NoteFont.Display, s.sectionTitle, w, m)
        val heading = SlideRect("workout/heading", x, y, w, headingH)
        y += headingH + WORK_HEAD_GAP

        val promptW = workPromptW()
        // Heights and items come from the same filter, so heights[index] lines up with each item.
        val heights = workOutRowHeights(block, s, m)
        val rows = ArrayList<WorkOutRow>(heights.size)
        items(block).forEachIndexed { index, item ->
            if (index > 0) y += WORK_ROW_GAP
            val rh = heights[index]
            // The numeral is centred vertically in its row: a 54 pt row places the 43.5 pt numeral
            // 5.25 pt down.
            val marker = SlideRect(
                "workout/numeral-$index", x, y + (rh - WORK_NUM) / 2f, WORK_NUM, WORK_NUM,
            )
            val promptX = marker.right + WORK_COL_GAP
            val promptH = textH(item.prompt, NoteFont.Title, s.prompt, promptW, m)
            // The prompt starts at x = 119 and is centred vertically in the row as well.
            val prompt = SlideRect("workout/prompt-$index", promptX, y + (rh - promptH) / 2f, promptW, promptH)
            // The answer cell takes the full row height at the right edge, x = 665.5.
            val answer = SlideRect("workout/answer-$index", x + w - WORK_ANSWER_W, y, WORK_ANSWER_W, rh)
            rows += WorkOutRow(marker, prompt, answer, index)
            y += rh
        }
        return WorkOutGeometry(eyebrow, heading, rows)
    }

    /** The problems with a non-blank prompt, at most three. */
    fun items(block: SlideBlock.WorkOut): List<WorkOutItem> =
        block.items.filter { it.prompt.isNotBlank() }.take(SlidesLimits.MAX_WORK_OUT_ITEMS)

    /** One height per row, prompt and answer text included, so numerals stay centred. */
    fun workOutRowHeights(block: SlideBlock.WorkOut, s: SlideTypeScale, m: TextMeasure): List<Float> {
        val promptW = workPromptW()
        // Answer text wraps inside the cell less its 8 pt padding, which leaves 216.5 pt.
        val answerW = WORK_ANSWER_W - WORK_CELL_PAD * 2f
        return items(block).map { item ->
            val promptH = textH(item.prompt, NoteFont.Title, s.prompt, promptW, m)
            val answerH = textH(item.answer, NoteFont.Title, s.answer, answerW, m)
            // A row takes the taller of prompt and answer plus padding, with a floor of 54 pt; a
            // 30 pt prompt and a 70 pt answer give 86.
            maxOf(WORK_ROW_MIN_H, maxOf(promptH, answerH) + WORK_CELL_PAD * 2f)
        }
    }

    fun compareGeometry(
        block: SlideBlock.CompareTwo,
        laid: LaidOutSlide,
        m: TextMeasure,
        context: SlideContext = SlideContext(),
    ): CompareGeometry {
        val s = laid.type
        var y = laid.contentY
        val x = CONTENT_X
        val w = CONTENT_W
        val eyebrowH = textH(eyebrowFor(block, context), NoteFont.Title, s.eyebrow, w, m)
        val eyebrow = SlideRect("compare/eyebrow", x, y, w, eyebrowH)
        y += eyebrowH + EYEBROW_GAP
        val headingH = textH(headingFor(laid.slide, block), NoteFont.Display, s.sectionTitle, w, m)
        val heading = SlideRect("compare/heading", x, y, w, headingH)
        y += headingH + COMPARE_HEAD_GAP

        val cardY = y
        // Cards run from below the heading to the band's bottom and are never less than 200 pt,
        // matching the floor in compareNeedsH.
        val cardH = maxOf(COMPARE_MIN_H, (laid.contentY + laid.contentH) - cardY)
        val textW = compareTextW()
        val cardW = compareCardW()
        val cards = block.cards.take(SlidesLimits.COMPARE_CARDS).mapIndexed { index, card ->
            val cardX = CONTENT_X + index * (cardW + COMPARE_GAP)
            val cardBox = SlideRect("compare/card-$index", cardX, cardY, cardW, cardH)
            val art = SlideRect(
                "compare/art-$index", cardX + COMPARE_PAD_H, cardY + COMPARE_PAD_V,
                COMPARE_ART_W, (cardH - COMPARE_PAD_V * 2f).coerceAtLeast(40f),
            )
            // Text starts after the art and its gap, at cardX + 199.5, and is 184 pt wide, ending
            // 24 pt inside the card.
            val contentX = art.right + COMPARE_ART_GAP
            val titleH = textH(card.title, NoteFont.Title, s.cardTitle, textW, m)
            // Uses the same filter and join as compareTextH, so measured and drawn line heights
            // agree.
            val lines = card.lines.filter { it.isNotBlank() }.take(SlidesLimits.MAX_COMPARE_LINES)
            val lineText = lines.joinToString(" ")
            val lineH = if (lines.isEmpty()) 0f
            else textH(lineText, NoteFont.Body, s.cardLine, textW, m)
            val contentH = titleH + if (lines.isEmpty()) 0f else COMPARE_TITLE_GAP + lineH
            // Title and lines are centred together vertically, but never start above the card's
            // top padding.
            val contentTop = cardY + ((cardH - contentH) / 2f)
                .coerceAtLeast(COMPARE_PAD_V)
            val title = SlideRect("compare/title-$index", contentX, contentTop, textW, titleH)
            val lineRect = if (lines.isEmpty()) null else SlideRect(
                "compare/lines-$index", contentX, title.bottom + COMPARE_TITLE_GAP,
                textW, lineH,
            )
            CompareCardBox(index, cardBox, art, title, lineRect)
        }
        return CompareGeometry(eyebrow, heading, cards)
    }

    fun recapGeometry(
        block: SlideBlock.RecapTicks,
        laid: LaidOutSlide,
        m: TextMeasure,
        context: SlideContext = SlideContext(),
    ): RecapGeometry {
        val s = laid.type
        var y = laid.contentY
        val x = CONTENT_X
        val w = CONTENT_W
        val eyebrowH = textH(eyebrowFor(block, context), NoteFont.Title, s.eyebrow, w, m)
        val eyebrow = SlideRect("recap/eyebrow", x, y, w, eyebrowH)
        y += eyebrowH + EYEBROW_GAP
        val headingH = textH(headingFor(laid.slide, block), NoteFont.Display, s.sectionTitle, w, m)
        val heading = SlideRect("recap/heading", x, y, w, headingH)
        y += headingH + RECAP_HEAD_GAP

        val tickW = tickTextW()
        val heights = tickRowHeights(block, s, m)
        val ticks = ArrayList<TickBox>()
        ticksOf(block).forEachIndexed { index, tick ->
            val row = index / 2
            val col = index % 2
            // A row's top is the start of the grid plus every earlier row's height and one gap for
            // each earlier row.
            var rowY = y + heights.take(row).sumOf { it.toDouble() }.toFloat() + TICK_ROW_GAP * row
            val rh = heights[row]
            // Column 1 starts 429.25 pt to the right of column 0, at x = 491.25, so its 357.25 pt
            // text ends at 898.
            val discX = x + col * (TICK_DISC + TICK_GAP + tickW + TICK_COL_GAP)
            // The disc and the text are each centred vertically on the row's height.
            val disc = SlideRect("recap/disc-$index", discX, rowY + (rh - TICK_DISC) / 2f, TICK_DISC, TICK_DISC)
            val textX = discX + TICK_DISC + TICK_GAP
            val tickH = textH(tick, NoteFont.Title, s.tick, tickW, m)
            val text = SlideRect("recap/tick-$index", textX, rowY + (rh - tickH) / 2f, tickW, tickH)
            ticks += TickBox(disc, text)
        }
        // y now marks the bottom of the tick grid, the line the teaser and homework are held
        // below.
        y += tickGridH(block, s, m)

        val teaser = block.teaser?.takeUnless { it.isBlank() }
        val homework = block.homework?.takeUnless { it.isBlank() }
        var bottom = laid.contentY + laid.contentH
        val homeworkBox: SlideRect?
        val tag: SlideRect?
        val homeText: SlideRect?
        if (homework == null) {
            homeworkBox = null; tag = null; homeText = null
        } else {
            val homeworkH = homeworkH(homework, s, m, context)
            // Homework is pinned to the foot of the band. If the grid leaves too little room, it
            // starts 12 pt below the grid instead and can run past the band.
            bottom = maxOf(y + TEASER_GAP, bottom - homeworkH)
            homeworkBox = SlideRect("recap/homework", CONTENT_X, bottom, CONTENT_W, homeworkH)
            val inner = CONTENT_X + HOMEWORK_PAD_H
            // The tag's width is the pill estimate with no padding, at the instruction size.
            val tagW = pillWidth(homeworkTag(context), s.instruction)
            val tagY = bottom + HOMEWORK_PAD_V
            val tagH = textH(homeworkTag(context), NoteFont.Title, s.instruction, w, m)
            tag = SlideRect("recap/homework-tag", inner, tagY, tagW, tagH)
            val textX = tag.right + HOMEWORK_TAG_GAP
            // The text fills the space from after the tag to the inner right padding, with a floor
            // of 40 pt. This is the same width homeworkH measured.
            val homeworkTextW = (CONTENT_X + CONTENT_W - HOMEWORK_PAD_H - textX).coerceAtLeast(40f)
            val homeworkTextH = textH(homework, NoteFont.Title, s.instruction, homeworkTextW, m)
            homeText = SlideRect("recap/homework-text", textX, tagY, homeworkTextW, homeworkTextH)
        }
        val teaserRect: SlideRect?
        if (teaser == null) {
            teaserRect = null
        } else {
            val teaserBody = textH(teaser, NoteFont.Body, s.caption, w, m)
            // The teaser sits 12 pt above the homework box, or above the band's foot when there is
            // no homework, but never above the tick grid.
            teaserRect = SlideRect(
                "recap/teaser", x, (bottom - TEASER_GAP - teaserBody).coerceAtLeast(y), w, teaserBody,
            )
        }
        return RecapGeometry(eyebrow, heading, ticks, teaserRect, homeworkBox, tag, homeText)
    }

    /**
     * Blank items are dropped before the MAX_TICKS cap, so the cap counts only ticks that are
     * shown.
     */
    fun ticksOf(block: SlideBlock.RecapTicks): List<String> =
        block.items.filter { it.isNotBlank() }.take(SlidesLimits.MAX_TICKS)

    fun tickRowHeights(block: SlideBlock.RecapTicks, s: SlideTypeScale, m: TextMeasure): List<Float> {
        val tickW = tickTextW()
        // Pairs the ticks into rows; each row is as tall as its tallest text and never shorter
        // than the disc.
        return ticksOf(block).chunked(2).map { row ->
            row.fold(TICK_DISC) { acc, tick ->
                maxOf(acc, maxOf(TICK_DISC, textH(tick, NoteFont.Title, s.tick, tickW, m)))
            }
        }
    }

    /** The measured height of the recap's two-column tick grid, rows and gaps together. */
    private fun tickGridH(block: SlideBlock.RecapTicks, s: SlideTypeScale, m: TextMeasure): Float {
        val heights = tickRowHeights(block, s, m)
        if (heights.isEmpty()) return 0f
        // n rows add n − 1 gaps; with no ticks the grid is 0.
        return heights.sum() + TICK_ROW_GAP * (heights.size - 1)
    }

    private fun homeworkH(homework: String, s: SlideTypeScale, m: TextMeasure, context: SlideContext): Float {
        val tagW = pillWidth(homeworkTag(context), s.instruction)
        // The text width is what remains after the padding, the tag and its gap, with a floor of
        // 40 pt.
        val w = (CONTENT_W - HOMEWORK_PAD_H * 2f - tagW - HOMEWORK_TAG_GAP).coerceAtLeast(40f)
        val body = textH(homework, NoteFont.Title, s.instruction, w, m)
        // At least 54 pt; taller text adds 16.5 pt above and below.
        return maxOf(HOMEWORK_MIN_H, body + HOMEWORK_PAD_V * 2f)
    }

    // ---- All boxes ----------------------------------------------------------------

    /** Every box of the laid-out slide, the act bar first. */
    fun allBoxes(laid: LaidOutSlide, m: TextMeasure, context: SlideContext = SlideContext()): List<SlideRect> {
        val block = laid.block
        // Without a block, only the act bar is returned.
        if (block == null) return listOf(actBar())
        val inner = when (block) {
            is SlideBlock.TitleCard -> titleGeometry(block, laid, m, context).boxes
            is SlideBlock.BigIdea -> bigIdeaGeometry(block, laid, m, context).boxes
            is SlideBlock.AskTheClass -> askGeometry(block, laid, m, context).boxes
            is SlideBlock.LabelledFigure -> figureGeometry(block, laid, m, context).boxes
            is SlideBlock.WordEquation -> equationGeometry(block, laid, m, context).boxes
            is SlideBlock.BoardMoment -> boardGeometry(block, laid, m, context).boxes
            is SlideBlock.ActivityCard -> activityGeometry(block, laid, m, context).boxes
            is SlideBlock.WorkOut -> workOutGeometry(block, laid, m, context).boxes
            is SlideBlock.CompareTwo -> compareGeometry(block, laid, m, context).boxes
            is SlideBlock.RecapTicks -> recapGeometry(block, laid, m, context).boxes
        }
        // The act bar is put at the front, so it is always first.
        return listOf(actBar()) + inner
    }

    /** The full-height band every content slide wears. */
    fun actBar(): SlideRect = SlideRect("act-bar", 0f, 0f, ACT_BAR_W, SLIDE_H)

    // ---- Semantic text metrics -------------------------------------------------

    /** Height of [text] set at [font]/[sizePt] wrapped to [w]. Zero for blank text. */
    fun textH(text: String, font: NoteFont, sizePt: Float, w: Float, m: TextMeasure): Float =
        if (text.isBlank() || w <= 0f) 0f else m.measure(text, font, sizePt, w).heightPt

    /** Estimated width of a one-line pill's text: trimmed characters times [PILL_EM] of the size. */
    fun pillWidth(text: String, sizePt: Float): Float = text.trim().length * sizePt * PILL_EM

    // ---- Column widths — ONE definition per column (a band and its text share it) ---

    fun titleCopyW(wide: Boolean = false) = if (wide) CONTENT_W else (CONTENT_W - TITLE_HERO_W - COLUMN_GAP)
    /**
     * Copy column widths are 460 pt for the title and 508 pt for the idea beside their shapes, and
     * 836 pt for either when wide.
     */
    fun ideaCopyW(wide: Boolean = false) = if (wide) CONTENT_W else (CONTENT_W - IDEA_DISC - COLUMN_GAP)
    /** The ask slide's hands column and the gap above it. */
    const val HAND_STRIP_W = 62f
    const val ASK_HANDS_GAP = 41f
    /**
     * 352 pt for each side of the equation.
     */
    fun equationSideW() = (CONTENT_W - EQ_ARROW_W - EQ_BAND_PAD_H * 2f) / 2f
    fun boardPlateW() = (CONTENT_W - BOARD_NOTE_W - COLUMN_GAP)
    /**
     * 575 pt, shared by chipRows, activityCopyH and activityGeometry.
     */
    fun activityCopyW() = (CONTENT_W - ACTIVITY_TIMER - COLUMN_GAP)
    fun compareCardW() = ((CONTENT_W - COMPARE_GAP) / 2f)
    /**
     * 407.5 − 48 − 157.5 − 18 = 184 pt of text per compare card.
     */
    fun compareTextW() = compareCardW() - COMPARE_PAD_H * 2f - COMPARE_ART_W - COMPARE_ART_GAP
    /** The gap between the recap's two tick columns. */
    const val TICK_COL_GAP = 22.5f
    /**
     * 357.25 pt for each tick text column.
     */
    fun tickTextW() = (CONTENT_W - (TICK_DISC + TICK_GAP) * 2f - TICK_COL_GAP) / 2f
    /**
     * 533 pt of prompt width, with a column gap on each side of it.
     */
    fun workPromptW() = CONTENT_W - WORK_NUM - WORK_COL_GAP * 2f - WORK_ANSWER_W
}
