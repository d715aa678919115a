/*
 * Paints one laid-out slide onto an Android Canvas: callers get a LaidOutSlide from layout, then
 * pass it to draw, which fills the page, paints the act bar and dispatches on the slide's block
 * type to one painter per block. Each painter asks SlideLayoutEngine for that block's geometry
 * using the same measure, so the boxes it fills match the ones the engine sized. It then fills
 * rounded rectangles, vector glyphs and wrapped text into those boxes. All text goes through one
 * helper that builds a StaticLayout, translates the canvas to the box's top-left and restores it.
 * Reveal state decides which figure labels and workout answers appear, and the optional timer
 * reading drives the activity ring and the page tint.
 */
package com.gardetia.munja.ui.slides.render

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.Layout
import com.gardetia.munja.core.notes.CardMotif
import com.gardetia.munja.core.notes.FigureShape
import com.gardetia.munja.core.notes.NoteFont
import com.gardetia.munja.core.notes.TextMeasure
import com.gardetia.munja.core.slides.Slide
import com.gardetia.munja.core.slides.SlideBlock
import com.gardetia.munja.core.slides.SlideReveal
import com.gardetia.munja.core.slides.SlidesLimits
import com.gardetia.munja.core.slides.layout.LaidOutSlide
import com.gardetia.munja.core.slides.layout.SlideAlign
import com.gardetia.munja.core.slides.layout.SlideContext
import com.gardetia.munja.core.slides.layout.SlideLayoutEngine
import com.gardetia.munja.core.slides.layout.SlideRect
import com.gardetia.munja.core.slides.layout.showsAnswer
import com.gardetia.munja.core.slides.layout.showsLabel
import com.gardetia.munja.ui.notes.render.RenderAssets
import com.gardetia.munja.ui.notes.render.StaticLayoutTextMeasure
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

/**
 * Draws a `LaidOutSlide` onto a [Canvas]. Geometry comes from
 * `SlideLayoutEngine`; this class only paints it, using the shared
 * `RenderAssets` and one `StaticLayoutTextMeasure`.
 */
class SlideCanvas(private val assets: RenderAssets) {

    /** The text measure handed to the layout engine and used to centre text. */
    val measure: TextMeasure = StaticLayoutTextMeasure(assets)

    /** Lay out [slide] with this canvas's [measure]. */
    fun layout(slide: Slide, context: SlideContext = SlideContext()): LaidOutSlide =
        SlideLayoutEngine.layout(slide, measure, context)

    /**
     * Paint [laid] onto [canvas]. [reveal] decides which labels and answers
     * show; [context] localises the chrome; [timerSecondsLeft] is the running
     * ActivityCard reading (`null` = show the whole length).
     */
    fun draw(
        canvas: Canvas,
        laid: LaidOutSlide,
        reveal: SlideReveal = SlideReveal(),
        context: SlideContext = SlideContext(),
        timerSecondsLeft: Int? = null,
    ) {
        // Copying laid.block into a local val lets the null check and the when below smart-cast it
        // to each block type.
        val block = laid.block
        // The page turns warm once an activity's timer has run out.
        val finished = block is SlideBlock.ActivityCard &&
            timerSecondsLeft != null && timerSecondsLeft <= 0
        // Only an ActivityCard with a reading of zero or less picks the warm colour: 0 or -3 gives
        // it, 5 or null keeps CHALK, and any other block keeps CHALK whatever timerSecondsLeft
        // holds.
        val window = if (finished) 0xFFFFF6E8.toInt() else SlidePalette.CHALK
        // The background covers the whole slide rectangle from the origin and is painted first, so
        // every later shape sits on top of it.
        canvas.drawRect(0f, 0f, SlideLayoutEngine.SLIDE_W, SlideLayoutEngine.SLIDE_H, assets.fill(window))
        // The act bar is painted before the null-block branch, so a slide with no block still
        // shows its act colour.
        drawActBar(canvas, laid)
        // With no block, the ghost tray is the whole slide body and no block painter runs.
        if (block == null) {
            drawGhost(canvas, laid)
            return
        }
        // Each branch passes only the inputs its block uses: reveal goes only to LabelledFigure
        // and WorkOut, and the timer reading only to ActivityCard.
        when (block) {
            is SlideBlock.TitleCard -> drawTitleCard(canvas, block, laid, context)
            is SlideBlock.BigIdea -> drawBigIdea(canvas, block, laid, context)
            is SlideBlock.AskTheClass -> drawAsk(canvas, block, laid, context)
            is SlideBlock.LabelledFigure -> drawFigure(canvas, block, laid, reveal, context)
            is SlideBlock.WordEquation -> drawEquation(canvas, block, laid, context)
            is SlideBlock.BoardMoment -> drawBoard(canvas, block, laid, context)
            is SlideBlock.ActivityCard -> drawActivity(canvas, block, laid, context, timerSecondsLeft)
            is SlideBlock.WorkOut -> drawWorkOut(canvas, block, laid, reveal, context)
            is SlideBlock.CompareTwo -> drawCompare(canvas, block, laid, context)
            is SlideBlock.RecapTicks -> drawRecap(canvas, block, laid, context)
        }
    }

    // region chrome

    /** The act-coloured bar at the top. */
    private fun drawActBar(canvas: Canvas, laid: LaidOutSlide) {
        // The bar's rectangle comes from the engine and its colour from the slide's act, so slides
        // of the same act share one bar colour.
        val bar = SlideLayoutEngine.actBar()
        canvas.drawRect(bar.x, bar.y, bar.right, bar.bottom, assets.fill(SlidePalette.actInk(laid.slide.act)))
    }

    /** A slide with no block: a plain tray with the slide's title centred. */
    private fun drawGhost(canvas: Canvas, laid: LaidOutSlide) {
        // The tray fills the whole content area with radius 24 before the title goes on top of it.
        val t = laid.type
        roundRect(canvas, SlideLayoutEngine.CONTENT_X, SlideLayoutEngine.CONTENT_TOP, SlideLayoutEngine.CONTENT_W, SlideLayoutEngine.CONTENT_H, 24f, SlidePalette.BAND)
        val title = laid.slide.title
        // The title is measured at the same 784 width it is drawn with, so measured and drawn
        // wrapping agree; its top is the content top plus half the spare height, e.g. a content
        // height of 500 and a title 100 tall put it 200 below the content top.
        val h = measure.measure(title, NoteFont.Display, t.sectionTitle, 784f).heightPt
        text(
            canvas, title, NoteFont.Display, t.sectionTitle,
            88f,
            SlideLayoutEngine.CONTENT_TOP + (SlideLayoutEngine.CONTENT_H - h) / 2f,
            784f,
            SlidePalette.QUIET,
            align = SlideAlign.Center,
        )
    }

    // endregion

    // region blocks

    private fun drawTitleCard(canvas: Canvas, block: SlideBlock.TitleCard, laid: LaidOutSlide, context: SlideContext) {
        // Geometry is taken from the engine with this canvas's measure and context, so boxes match
        // the wrapping the text will get when drawn.
        val t = laid.type
        val geo = SlideLayoutEngine.titleGeometry(block, laid, measure, context)
        eyebrow(canvas, SlideLayoutEngine.eyebrowFor(block, context), geo.eyebrow, t.eyebrow)
        accentRule(canvas, geo.rule)
        text(canvas, block.heading, NoteFont.Display, t.heading, geo.heading.x, geo.heading.y, geo.heading.w, SlidePalette.INK)
        // The subline is drawn only when the engine produced a box for it; the empty fallback
        // draws nothing, because text returns early on blank input.
        geo.subline?.let {
            text(canvas, block.subline ?: "", NoteFont.Body, t.body, it.x, it.y, it.w, SlidePalette.QUIET)
        }
        // The plant illustration is optional and is drawn last, over the text.
        geo.hero?.let { drawGrowingPlant(canvas, it) }
    }

    /**
     * Same order as the title card: eyebrow, accent rule, then the statement in the display font,
     * then the optional tag pill and disc.
     */
    private fun drawBigIdea(canvas: Canvas, block: SlideBlock.BigIdea, laid: LaidOutSlide, context: SlideContext) {
        val t = laid.type
        val geo = SlideLayoutEngine.bigIdeaGeometry(block, laid, measure, context)
        eyebrow(canvas, SlideLayoutEngine.eyebrowFor(block, context), geo.eyebrow, t.eyebrow)
        accentRule(canvas, geo.rule)
        text(canvas, block.sentence, NoteFont.Display, t.statement, geo.sentence.x, geo.sentence.y, geo.sentence.w, SlidePalette.INK)
        // The return@let skips both the pill and its text when the tag is null or blank, even if
        // the engine supplied a box.
        geo.tag?.let { box ->
            val tag = block.tag?.takeIf { it.isNotBlank() } ?: return@let
            // A radius of half the box height gives the pill fully round ends.
            roundRect(canvas, box.x, box.y, box.w, box.h, box.h / 2f, SlidePalette.MARK_TINT)
            // The tag is measured at the pill's width and offset by half the spare height, e.g. a
            // 60-tall pill and a 40-tall tag start 10 below the pill's top; a tag taller than the
            // pill gets a negative offset and spreads above and below it.
            val h = measure.measure(tag, NoteFont.Title, t.tag, box.w).heightPt
            text(canvas, tag, NoteFont.Title, t.tag, box.x, box.y + (box.h - h) / 2f, box.w, SlidePalette.INK, align = SlideAlign.Center)
        }
        geo.disc?.let { drawFoodFactory(canvas, it) }
    }

    /**
     * The question is always drawn, and the hands with the instruction strip only appear as a
     * pair.
     */
    private fun drawAsk(canvas: Canvas, block: SlideBlock.AskTheClass, laid: LaidOutSlide, context: SlideContext) {
        val t = laid.type
        val geo = SlideLayoutEngine.askGeometry(block, laid, measure, context)
        eyebrow(canvas, SlideLayoutEngine.eyebrowFor(block, context), geo.eyebrow, t.eyebrow)
        accentRule(canvas, geo.rule)
        text(canvas, block.question, NoteFont.Display, t.question, geo.question.x, geo.question.y, geo.question.w, SlidePalette.INK)
        val instructionBox = geo.instruction
        val handGlyphs = geo.handGlyphs
        val instruction = block.instruction?.takeIf { it.isNotBlank() }
        // The hands and the instruction need all three of the instruction box, the hands box and a
        // non-blank instruction, so neither is drawn alone.
        if (instructionBox != null && handGlyphs != null && instruction != null) {
            drawHands(canvas, handGlyphs)
            // The instruction centres vertically in the strip beside the hands.
            val h = measure.measure(instruction, NoteFont.Title, t.instruction, instructionBox.w).heightPt
            text(
                canvas, instruction, NoteFont.Title, t.instruction,
                instructionBox.x, instructionBox.y + (instructionBox.h - h) / 2f, instructionBox.w,
                SlidePalette.QUIET,
            )
        }
    }

    /**
     * The art is drawn before the labels, so leader lines and anchor dots lie over the figure.
     */
    private fun drawFigure(
        canvas: Canvas,
        block: SlideBlock.LabelledFigure,
        laid: LaidOutSlide,
        reveal: SlideReveal,
        context: SlideContext,
    ) {
        val t = laid.type
        val geo = SlideLayoutEngine.figureGeometry(block, laid, measure, context)
        eyebrow(canvas, SlideLayoutEngine.eyebrowFor(block, context), geo.eyebrow, t.eyebrow)
        text(
            canvas, SlideLayoutEngine.headingFor(laid.slide, block), NoteFont.Display, t.sectionTitle,
            geo.heading.x, geo.heading.y, geo.heading.w, SlidePalette.INK,
        )
        drawArt(canvas, geo.figure, geo.art)

        // These paints are fetched once and reused for every label in the loop.
        val leader = assets.stroke(SlidePalette.MARK, 3.4f)
        val dot = assets.fill(SlidePalette.MARK)
        for (ghost in geo.labels) {
            // A label whose reveal index is not yet shown draws nothing, no leader, dot or text,
            // while later labels can still appear.
            if (!reveal.showsLabel(ghost.revealIndex)) continue
            // The leader aims at the middle of the label's first line rather than the centre of
            // its box: with a 30 label size the cap is 40.5, so a 120-tall box gives midY = y +
            // 20.25, while a 30-tall box gives y + 15.
            val midY = ghost.y + Math.min(ghost.h, t.label * 1.35f) / 2f
            // The leader starts LEADER_GAP outside the edge facing the figure: for a left-column
            // label at x 100 and w 200 that is 308, for a right-column label at x 600 it is 592.
            val trayX = if (ghost.leftColumn) ghost.x + ghost.w + LEADER_GAP else ghost.x - LEADER_GAP
            val path = Path().apply {
                moveTo(trayX, midY)
                lineTo(ghost.anchorX, ghost.anchorY)
            }
            // The line is stroked before the dot, so the dot covers the line's end at the anchor.
            canvas.drawPath(path, leader)
            canvas.drawCircle(ghost.anchorX, ghost.anchorY, 6f, dot)
            // Labels are aligned toward the figure: left-column text is end-aligned against its
            // leader, and right-column text is start-aligned.
            val align = if (ghost.leftColumn) SlideAlign.End else SlideAlign.Start
            // The drawn height is kept so the detail line can sit 4 units below the label's last
            // line, however many lines it wrapped to.
            val labelH = text(
                canvas, ghost.label.text, NoteFont.Title, t.label,
                ghost.x, ghost.y, ghost.w, SlidePalette.INK, align = align,
            )
            // The detail is optional and skipped when blank, and it uses the label's own alignment
            // so both lines hug the same edge.
            ghost.label.detail?.takeIf { it.isNotBlank() }?.let { detail ->
                text(
                    canvas, detail, NoteFont.Body, t.labelDetail,
                    ghost.x, ghost.y + labelH + 4f, ghost.w, SlidePalette.QUIET, align = align,
                )
            }
        }
        // The caption needs an engine box; a null caption falls back to an empty string, which
        // text ignores.
        geo.caption?.let {
            text(canvas, block.caption ?: "", NoteFont.Body, t.caption, it.x, it.y, it.w, SlidePalette.QUIET, align = SlideAlign.Center)
        }
    }

    /**
     * The band goes down first, then both sides centred in their boxes, then the arrow, then the
     * optional condition below.
     */
    private fun drawEquation(canvas: Canvas, block: SlideBlock.WordEquation, laid: LaidOutSlide, context: SlideContext) {
        val t = laid.type
        val geo = SlideLayoutEngine.equationGeometry(block, laid, measure, context)
        eyebrow(canvas, SlideLayoutEngine.eyebrowFor(block, context), geo.eyebrow, t.eyebrow)
        text(
            canvas, SlideLayoutEngine.headingFor(laid.slide, block), NoteFont.Display, t.sectionTitle,
            geo.heading.x, geo.heading.y, geo.heading.w, SlidePalette.INK,
        )
        // The tinted band is painted before the sides and arrow so they sit on it.
        roundRect(canvas, geo.band.x, geo.band.y, geo.band.w, geo.band.h, 21f, SlidePalette.MARK_TINT)
        centredText(canvas, block.left, NoteFont.Title, t.equationSide, geo.left, SlidePalette.INK)
        centredText(canvas, block.right, NoteFont.Title, t.equationSide, geo.right, SlidePalette.INK)
        // The chunky arrow between the two sides.
        drawEquationArrow(canvas, geo.arrow)
        // The condition line needs both a non-blank condition and a box from the engine; either
        // one missing leaves it out.
        val condition = block.condition?.takeIf { it.isNotBlank() }
        val conditionBox = geo.condition
        if (condition != null && conditionBox != null) {
            text(
                canvas, condition, NoteFont.Title, t.condition,
                conditionBox.x, conditionBox.y, conditionBox.w, SlidePalette.QUIET, align = SlideAlign.Center,
            )
        }
    }

    /**
     * Paints a framed board with the board text in chalk colours, then a tinted note card with a
     * pencil glyph and the instruction.
     */
    private fun drawBoard(canvas: Canvas, block: SlideBlock.BoardMoment, laid: LaidOutSlide, context: SlideContext) {
        val t = laid.type
        val geo = SlideLayoutEngine.boardGeometry(block, laid, measure, context)

        // The framed board: shadow, wooden frame, chalk face.
        roundRect(canvas, geo.plate.x, geo.plate.y + 8f, geo.plate.w, geo.plate.h, 18f, SlidePalette.EARTH_DEEP)
        // Painting order makes the layers: the shadow is the plate shifted 8 down, so only an
        // 8-unit strip shows below the frame, and the face is inset 8 on every side, e.g. a 400 by
        // 300 plate gets a 384 by 284 face.
        roundRect(canvas, geo.plate.x, geo.plate.y, geo.plate.w, geo.plate.h, 18f, SlidePalette.EARTH)
        roundRect(canvas, geo.plate.x + 8f, geo.plate.y + 8f, geo.plate.w - 16f, geo.plate.h - 16f, 12f, SlidePalette.BOARD)
        // The board header uses the eyebrow size but not the eyebrow helper, so it is neither
        // letter-spaced nor uppercased.
        text(canvas, SlideLayoutEngine.boardHeader(context), NoteFont.Title, t.eyebrow, geo.chalkTitle.x, geo.chalkTitle.y, geo.chalkTitle.w, SlidePalette.CHALK_WARM)
        text(canvas, block.boardText, NoteFont.Title, t.boardText, geo.boardText.x, geo.boardText.y, geo.boardText.w, SlidePalette.CHALK)

        // The note card is painted before the pencil and the centred instruction that sit on it.
        roundRect(canvas, geo.note.x, geo.note.y, geo.note.w, geo.note.h, 18f, SlidePalette.MARK_TINT)
        drawPencil(canvas, geo.noteGlyph)
        text(
            canvas, block.instruction, NoteFont.Title, t.instruction,
            geo.noteText.x, geo.noteText.y, geo.noteText.w, SlidePalette.INK, align = SlideAlign.Center,
        )
    }

    /**
     * The activity's instruction is the slide's heading, in the display font, with the materials
     * and the timer below it.
     */
    private fun drawActivity(
        canvas: Canvas,
        block: SlideBlock.ActivityCard,
        laid: LaidOutSlide,
        context: SlideContext,
        secondsLeft: Int?,
    ) {
        val t = laid.type
        val geo = SlideLayoutEngine.activityGeometry(block, laid, measure, context)
        eyebrow(canvas, SlideLayoutEngine.eyebrowFor(block, context), geo.eyebrow, t.eyebrow)
        accentRule(canvas, geo.rule)
        text(
            canvas, block.instruction, NoteFont.Display, t.activityHeading,
            geo.instruction.x, geo.instruction.y, geo.instruction.w, SlidePalette.INK,
        )
        // Each material gets its own rounded chip with its text measured at the chip width and
        // centred vertically, e.g. a 54-tall chip and 34-tall text put the text 10 below the chip
        // top.
        for (material in geo.materials) {
            roundRect(canvas, material.x, material.y, material.w, material.h, 13.5f, SlidePalette.BAND)
            val h = measure.measure(material.text, NoteFont.Title, t.instruction, material.w).heightPt
            text(
                canvas, material.text, NoteFont.Title, t.instruction,
                material.x, material.y + (material.h - h) / 2f, material.w,
                SlidePalette.INK, align = SlideAlign.Center,
            )
        }
        // The timer gets both type sizes and the block's full length; the live reading passes
        // straight through as secondsLeft.
        drawClassTimer(
            canvas, geo.timer, geo.timerValue, geo.timerCaption, t.timer, t.instruction,
            block.timerSeconds, secondsLeft, context,
        )
    }

    /**
     * Numbered prompts, each with an answer box; [reveal] decides which
     * answers are shown.
     */
    private fun drawWorkOut(
        canvas: Canvas,
        block: SlideBlock.WorkOut,
        laid: LaidOutSlide,
        reveal: SlideReveal,
        context: SlideContext,
    ) {
        // Prompts and answers come from the engine's items list rather than from the block
        // directly.
        val t = laid.type
        val geo = SlideLayoutEngine.workOutGeometry(block, laid, measure, context)
        eyebrow(canvas, SlideLayoutEngine.eyebrowFor(block, context), geo.eyebrow, t.eyebrow)
        text(
            canvas, SlideLayoutEngine.headingFor(laid.slide, block), NoteFont.Display, t.sectionTitle,
            geo.heading.x, geo.heading.y, geo.heading.w, SlidePalette.INK,
        )
        val items = SlideLayoutEngine.items(block)
        // The geometry may hold more rows than there are items; a row without an item is skipped
        // by getOrNull, while later rows are still tried.
        for ((i, box) in geo.rows.withIndex()) {
            // Numbers are one-based: the first row shows "1".
            val number = i + 1
            val item = items.getOrNull(i) ?: continue
            roundRect(canvas, box.numeral.x, box.numeral.y, box.numeral.w, box.numeral.h, 12.75f, SlidePalette.MARK_TINT)
            // The numeral is measured at its chip width and centred vertically the same way as the
            // material chips.
            val h = measure.measure("$number", NoteFont.Display, t.numeral, box.numeral.w).heightPt
            text(
                canvas, "$number", NoteFont.Display, t.numeral,
                box.numeral.x, box.numeral.y + (box.numeral.h - h) / 2f, box.numeral.w,
                SlidePalette.MARK, align = SlideAlign.Center,
            )
            text(canvas, item.prompt, NoteFont.Title, t.prompt, box.prompt.x, box.prompt.y, box.prompt.w, SlidePalette.INK)
            // The answer box is drawn for every row with an item, so an empty box shows before its
            // answer is revealed.
            roundRect(canvas, box.answer.x, box.answer.y, box.answer.w, box.answer.h, 12f, SlidePalette.MARK_TINT)
            // Answer text needs both a shown reveal index and a non-blank answer; a revealed blank
            // answer leaves the box empty.
            if (reveal.showsAnswer(box.revealIndex) && item.answer.isNotBlank()) {
                // The answer is sized to its own box, inset 8 on each side.
                val boxW = box.answer.w - 16f
                // Measuring at the inset width keeps the height in step with the drawn text: a
                // 216-wide box gives a 200-wide text starting 8 in from its left.
                val aH = measure.measure(item.answer, NoteFont.Title, t.answer, boxW).heightPt
                text(
                    canvas, item.answer, NoteFont.Title, t.answer,
                    box.answer.x + 8f, box.answer.y + (box.answer.h - aH) / 2f,
                    boxW, SlidePalette.INK, align = SlideAlign.Center,
                )
            }
        }
    }

    /**
     * Each engine slot draws at most one card, picked by the slot's own index rather than by loop
     * position.
     */
    private fun drawCompare(canvas: Canvas, block: SlideBlock.CompareTwo, laid: LaidOutSlide, context: SlideContext) {
        val t = laid.type
        val geo = SlideLayoutEngine.compareGeometry(block, laid, measure, context)
        eyebrow(canvas, SlideLayoutEngine.eyebrowFor(block, context), geo.eyebrow, t.eyebrow)
        text(
            canvas, SlideLayoutEngine.headingFor(laid.slide, block), NoteFont.Display, t.sectionTitle,
            geo.heading.x, geo.heading.y, geo.heading.w, SlidePalette.INK,
        )
        // Cards beyond COMPARE_CARDS are dropped before matching, so a slot pointing past the cap
        // draws nothing.
        val cards = block.cards.take(SlidesLimits.COMPARE_CARDS)
        for (slot in geo.cards) {
            val card = cards.getOrNull(slot.index) ?: continue
            roundRect(canvas, slot.card.x, slot.card.y, slot.card.w, slot.card.h, 18.75f, SlidePalette.BAND)
            drawMotif(canvas, card.motif, slot.art)
            text(canvas, card.title, NoteFont.Title, t.cardTitle, slot.title.x, slot.title.y, slot.title.w, SlidePalette.INK)
            // Blank lines are dropped before the cap, so they do not use up MAX_COMPARE_LINES; the
            // rest join with spaces into one paragraph, e.g. ["a", "", "b"] becomes "a b".
            val lines = card.lines.filter { it.isNotBlank() }.take(SlidesLimits.MAX_COMPARE_LINES)
            // The lines paragraph needs both an engine box and at least one non-blank line.
            slot.lines?.let {
                if (lines.isNotEmpty()) {
                    text(canvas, lines.joinToString(" "), NoteFont.Body, t.cardLine, it.x, it.y, it.w, SlidePalette.QUIET)
                }
            }
        }
    }

    /**
     * The ticks list comes from the engine; the teaser and the homework card below it are each
     * optional.
     */
    private fun drawRecap(canvas: Canvas, block: SlideBlock.RecapTicks, laid: LaidOutSlide, context: SlideContext) {
        val t = laid.type
        val geo = SlideLayoutEngine.recapGeometry(block, laid, measure, context)
        eyebrow(canvas, SlideLayoutEngine.eyebrowFor(block, context), geo.eyebrow, t.eyebrow)
        text(
            canvas, SlideLayoutEngine.headingFor(laid.slide, block), NoteFont.Display, t.sectionTitle,
            geo.heading.x, geo.heading.y, geo.heading.w, SlidePalette.INK,
        )
        val ticks = SlideLayoutEngine.ticksOf(block)
        for ((i, box) in geo.ticks.withIndex()) {
            val tick = ticks.getOrNull(i) ?: continue
            // The disc is treated as a square: the radius comes from its width alone and the
            // centre is the top-left plus that radius on both axes.
            val r = box.disc.w / 2f
            val cx = box.disc.x + r
            val cy = box.disc.y + r
            canvas.drawCircle(cx, cy, r, assets.fill(0xFFE7F8EA.toInt()))
            // The chunky tick.
            val tickPath = Path().apply {
                // The tick's three points scale with the radius; for r = 20 they are (cx-8.4,
                // cy+0.8), (cx-2, cy+7.6) and (cx+9.2, cy-7.2), and since canvas y grows downward
                // the middle point is the lowest.
                moveTo(cx - r * 0.42f, cy + r * 0.04f)
                lineTo(cx - r * 0.10f, cy + r * 0.38f)
                lineTo(cx + r * 0.46f, cy - r * 0.36f)
            }
            canvas.drawPath(tickPath, assets.stroke(SlidePalette.LEAF, 3.6f))
            text(canvas, tick, NoteFont.Title, t.tick, box.text.x, box.text.y, box.text.w, SlidePalette.INK)
        }
        // The teaser needs an engine box; a null teaser becomes an empty string, which draws
        // nothing.
        geo.teaser?.let {
            text(
                canvas, block.teaser ?: "", NoteFont.Body, t.caption, it.x, it.y, it.w,
                SlidePalette.QUIET,
            )
        }
        // The homework card needs both a box and non-blank text; inside it the tag and the text
        // each draw only if their own box exists.
        val homeworkBox = geo.homework
        val homeworkText = block.homework?.takeIf { it.isNotBlank() }
        if (homeworkBox != null && homeworkText != null) {
            roundRect(canvas, homeworkBox.x, homeworkBox.y, homeworkBox.w, homeworkBox.h, 16.5f, SlidePalette.MARK_TINT)
            geo.homeworkTag?.let {
                // The tag's wording comes from the context, so it follows the slide language
                // rather than the block.
                text(canvas, SlideLayoutEngine.homeworkTag(context), NoteFont.Display, t.instruction, it.x, it.y, it.w, SlidePalette.MARK)
            }
            geo.homeworkText?.let {
                text(canvas, homeworkText, NoteFont.Title, t.instruction, it.x, it.y, it.w, SlidePalette.INK)
            }
        }
    }

    // endregion

    // region figure shapes

    /** Draw the chosen [shape] into [box]. */
    fun drawArt(canvas: Canvas, shape: FigureShape, box: SlideRect) {
        // Each shape painter fits itself inside box, so callers only choose where the figure goes.
        when (shape) {
            FigureShape.OrganicBlob -> drawLeafSection(canvas, box)
            FigureShape.Cycle -> drawCycle(canvas, box)
            FigureShape.ProcessArrows -> drawProcessArrows(canvas, box)
            FigureShape.ContainerBox -> drawContainerBox(canvas, box)
        }
    }

    /** A leaf cut through its middle, showing its layers in section. */
    private fun drawLeafSection(canvas: Canvas, box: SlideRect) {
        // The leaf takes 90% of the width and 86% of the height, centred: a 200 by 100 box gives w
        // 180, h 86, left x+10 and top y+7, with splitY 44.72 below top.
        val w = box.w * 0.9f
        val h = box.h * 0.86f
        val left = box.x + (box.w - w) / 2f
        val top = box.y + (box.h - h) / 2f
        val splitY = top + 0.52f * h

        // The leaf outline.
        val leaf = Path().apply {
            moveTo(left, splitY)
            // Control points such as -0.08h and 1.06w lie outside the w by h frame, so the outline
            // can bulge a little past it; the path starts and ends at splitY on the left edge.
            cubicTo(left + w * 0.10f, top - h * 0.08f, left + w * 0.62f, top - h * 0.06f, left + w * 0.88f, top + h * 0.24f)
            cubicTo(left + w * 1.06f, top + h * 0.48f, left + w * 0.92f, top + h * 1.02f, left + w * 0.50f, top + h * 0.99f)
            cubicTo(left + w * 0.20f, top + h * 0.97f, left - w * 0.04f, top + h * 0.80f, left, splitY)
            close()
        }
        // The pale fill goes under the clipped layers so any part they leave uncovered is still
        // leaf-coloured.
        canvas.drawPath(leaf, assets.fill(SlidePalette.LEAF_PALE))

        // Clip to the leaf and draw the cut-away layers inside it.
        val saveCount = canvas.save()
        canvas.clipPath(leaf)
        // The full-width rectangles are trimmed to the leaf's shape by the clip: an earth band
        // down to 16% of the height, then a green strip to 20%.
        val soilTop = top + h * 0.16f
        val soilBottom = top + h * 0.20f
        canvas.drawRect(left, top, left + w, soilTop, assets.fill(SlidePalette.EARTH))
        canvas.drawRect(left, soilTop, left + w, soilBottom, assets.fill(SlidePalette.LEAF))

        // A row of rounded slats, each with two dots.
        val slatBand = h * 0.30f
        // The slats fill the middle 88% of a band that is 30% of the leaf's height, starting just
        // below the green strip.
        val slatTop = soilBottom + slatBand * 0.06f
        val slatBottom = soilBottom + slatBand * 0.94f
        val slatPitch = w * 0.075f
        val slatFill = assets.fill(SlidePalette.EARTH)
        val slatRule = assets.stroke(SlidePalette.EARTH_DEEP, 2f)
        val notch = assets.fill(SlidePalette.LEAF)
        // Starting 0.4 pitch in and stepping one pitch while sx stays inside the width gives 13
        // slats, since 0.03w + 0.075w·k < w holds for k up to 12; the last one runs past the edge
        // and is clipped.
        var sx = left + slatPitch * 0.4f
        while (sx < left + w) {
            // Each slat is 78% of the pitch wide, leaving a 22% gap; its two dots sit at 30% and
            // 68% of its height.
            val slat = RectF(sx, slatTop, sx + slatPitch * 0.78f, slatBottom)
            // Filling and then stroking the same rounded rectangle gives each slat a dark outline.
            canvas.drawRoundRect(slat, slatPitch * 0.3f, slatPitch * 0.3f, slatFill)
            canvas.drawRoundRect(slat, slatPitch * 0.3f, slatPitch * 0.3f, slatRule)
            canvas.drawCircle(slat.centerX(), slat.top + slat.height() * 0.30f, slatPitch * 0.12f, notch)
            canvas.drawCircle(slat.centerX(), slat.top + slat.height() * 0.68f, slatPitch * 0.12f, notch)
            sx += slatPitch
        }

        // The light lower band, down to the foot of the leaf.
        val gapTop = soilBottom + slatBand
        // The lower band runs from the end of the slat band to the foot of the frame and covers
        // anything drawn there earlier.
        canvas.drawRect(left, gapTop, left + w, top + h, assets.fill(0xFFE7F8EA.toInt()))

        // Small ovals along the top of the lower band, alternating in height.
        val moundRule = assets.stroke(SlidePalette.EARTH_DEEP, 2f)
        // The ovals step by the slat pitch from 0.05w while below 0.98w, giving 13; even indexes
        // sit 7% of the height below the band top and odd ones 16%, each oval 7% wide and 9% tall.
        val halfBump = w * 0.05f
        var bx = left + halfBump
        var index = 0
        while (bx < left + w * 0.98f) {
            val rim = gapTop + h * (if (index % 2 == 0) 0.07f else 0.16f)
            val bump = RectF(bx - w * 0.035f, rim - h * 0.045f, bx + w * 0.035f, rim + h * 0.045f)
            canvas.drawOval(bump, assets.fill(SlidePalette.CHALK))
            canvas.drawOval(bump, moundRule)
            bx += slatPitch
            index++
        }

        // An oval with a cross inside it, over the slats.
        val sunCx = left + w * 0.55f
        val sunCy = soilBottom + slatBand * 0.62f
        val sunW = w * 0.17f
        val sunH = h * 0.20f
        val sun = RectF(sunCx - sunW / 2f, sunCy - sunH / 2f, sunCx + sunW / 2f, sunCy + sunH / 2f)
        canvas.drawOval(sun, assets.fill(SlidePalette.MARK_TINT))
        canvas.drawOval(sun, assets.stroke(SlidePalette.MARK, 3.5f))
        canvas.drawLine(sunCx - sunW * 0.25f, sunCy, sunCx + sunW * 0.25f, sunCy, assets.stroke(SlidePalette.MARK, 3f))
        canvas.drawLine(sunCx, sunCy - sunH * 0.275f, sunCx, sunCy + sunH * 0.275f, assets.stroke(SlidePalette.MARK, 3f))

        // A small ring near the foot of the leaf.
        val rootCx = left + w * 0.34f
        val rootCy = top + h * 0.90f
        val rootRing = RectF(rootCx - w * 0.05f, rootCy - h * 0.045f, rootCx + w * 0.05f, rootCy + h * 0.045f)
        canvas.drawOval(rootRing, assets.fill(SlidePalette.CHALK))
        canvas.drawOval(rootRing, assets.stroke(SlidePalette.LEAF, 3.2f))
        canvas.restoreToCount(saveCount)

        // The green outline over everything.
        canvas.drawPath(leaf, assets.stroke(SlidePalette.LEAF, 5f))
    }

    /** A disc inside a ring of four arrows chasing around it. */
    private fun drawCycle(canvas: Canvas, box: SlideRect) {
        // The ring radius is 40% of the smaller side, so the figure stays round in a box of any
        // shape; the inner disc is 54% of that radius.
        val cx = box.x + box.w / 2f
        val cy = box.y + box.h / 2f
        val ringR = Math.min(box.w, box.h) * 0.40f
        canvas.drawCircle(cx, cy, ringR * 0.54f, assets.fill(0xFFE7F8EA.toInt()))
        canvas.drawCircle(cx, cy, ringR * 0.54f, assets.stroke(SlidePalette.EARTH_DEEP, 3f))

        val ring = assets.stroke(SlidePalette.LEAF, 7f)
        val oval = RectF(cx - ringR, cy - ringR, cx + ringR, cy + ringR)
        // Four arcs, each ending in an arrow head along its tangent.
        var startDeg = -80f
        repeat(4) {
            canvas.drawArc(oval, startDeg, 62f, false, ring)
            val endDeg = startDeg + 62f
            val rad = Math.toRadians(endDeg.toDouble())
            // (-sin, cos) is the tangent in the direction of growing angle, so each head points
            // along the arc's clockwise travel; for the first end at -18 degrees the tip is about
            // (cx+0.951R, cy-0.309R) and the head points down and right.
            val tangentX = -sin(rad).toFloat()
            val tangentY = cos(rad).toFloat()
            arrowHead(
                canvas,
                cx + ringR * cos(rad).toFloat(),
                cy + ringR * sin(rad).toFloat(),
                tangentX, tangentY, 17f, ring,
            )
            startDeg += 90f
        }
    }

    /** Three steps on three containers, chunky arrows between them. */
    private fun drawProcessArrows(canvas: Canvas, box: SlideRect) {
        // Two gaps of 11% plus three equal cells fill the width: a 300-wide box gives gaps of 33
        // and cells of 78, and the height is the smaller of 78% of the box height and the cell
        // width.
        val gap = box.w * 0.11f
        val cell = (box.w - 2 * gap) / 3
        val side = Math.min(box.h * 0.78f, cell)
        val top = box.y + (box.h - side) / 2f
        val stroke = assets.stroke(SlidePalette.LEAF, 5f)
        for (i in 0 until 3) {
            // Containers sit one cell plus one gap apart; each is the full cell wide but only side
            // tall, centred vertically.
            val x = box.x + i * (cell + gap)
            roundRect(canvas, x, top, cell, side, side * 0.26f, SlidePalette.LEAF_PALE)
            canvas.drawRoundRect(RectF(x, top, x + cell, top + side), side * 0.26f, side * 0.26f, stroke)
            // The centre disc's radius is 18% of side, filled in earth and then ringed in green.
            canvas.drawCircle(x + cell / 2f, top + side / 2f, side * 0.18f, assets.fill(SlidePalette.EARTH))
            canvas.drawCircle(x + cell / 2f, top + side / 2f, side * 0.18f, assets.stroke(SlidePalette.LEAF, 3.5f))
            // Only the first two containers get an arrow, so there are two arrows between three
            // containers.
            if (i < 2) {
                // A chunky arrow across the gap to the next container.
                val fromX = x + cell + gap * 0.18f
                val toX = x + cell + gap * 0.82f
                val cy = top + side / 2f
                val bar = assets.stroke(SlidePalette.MARK, 6f)
                canvas.drawLine(fromX, cy, toX, cy, bar)
                arrowHead(canvas, toX, cy, 1f, 0f, 15f, bar)
            }
        }
    }

    /** A framed, ruled board with a rim underneath. */
    private fun drawContainerBox(canvas: Canvas, box: SlideRect) {
        // The frame is 86% by 84% of the box, centred, filled pale and stroked green.
        val w = box.w * 0.86f
        val h = box.h * 0.84f
        val left = box.x + (box.w - w) / 2f
        val top = box.y + (box.h - h) / 2f

        roundRect(canvas, left, top, w, h, 26f, SlidePalette.LEAF_PALE)
        canvas.drawRoundRect(RectF(left, top, left + w, top + h), 26f, 26f, assets.stroke(SlidePalette.LEAF, 5f))

        // A 10% inset with an 80% width centres the board horizontally in the frame; it starts 16%
        // down and is 62% of the frame's height.
        val boardInset = w * 0.10f
        val boardTop = top + h * 0.16f
        val boardW = w * 0.80f
        val boardH = h * 0.62f
        roundRect(canvas, left + boardInset, boardTop, boardW, boardH, 16f, SlidePalette.CHALK)
        canvas.drawRoundRect(RectF(left + boardInset, boardTop, left + boardInset + boardW, boardTop + boardH), 16f, 16f, assets.stroke(SlidePalette.EARTH_DEEP, 3f))
        // Ruled rows on the board; the last one is shorter.
        val rule = assets.stroke(SlidePalette.EARTH_DEEP, 4f)
        // The three rules fall at a quarter, half and three quarters of the board's height; each
        // starts at 12% of the board width and ends at 88%, except the third, which ends at 60%.
        for (row in 1..3) {
            val y = boardTop + boardH * row / 4f
            canvas.drawLine(left + boardInset + boardW * 0.12f, y, left + boardInset + boardW * if (row == 3) 0.6f else 0.88f, y, rule)
        }
        // The rim.
        val rimY = top + h + 10f
        canvas.drawLine(left + w * 0.08f, rimY, left + w * 0.92f, rimY, assets.stroke(SlidePalette.EARTH, 5f))
    }

    /** The title card's hero: a sun, a stem with two leaves, and a soil line
     *  with sprouting marks. */
    private fun drawGrowingPlant(canvas: Canvas, box: SlideRect) {
        val cx = box.x + box.w * 0.52f
        // The sun above.
        canvas.drawCircle(box.x + box.w * 0.82f, box.y + box.h * 0.16f, box.w * 0.20f, assets.fill(SlidePalette.MARK_TINT))
        canvas.drawCircle(box.x + box.w * 0.82f, box.y + box.h * 0.16f, box.w * 0.14f, assets.fill(SlidePalette.MARK))

        // Stem.
        val stemW = box.w * 0.045f
        // The stem runs from 26% to 78% of the height, so its foot meets the soil line drawn at
        // 78%.
        roundRect(canvas, cx - stemW / 2f, box.y + box.h * 0.26f, stemW, box.h * 0.52f, stemW / 2f, SlidePalette.LEAF)
        // Leaves.
        canvas.drawPath(leafPath(cx - box.w * 0.42f, box.y + box.h * 0.34f, box.w * 0.42f, box.h * 0.20f), assets.fill(SlidePalette.LEAF))
        canvas.drawPath(leafPath(cx + box.w * 0.02f, box.y + box.h * 0.20f, box.w * 0.40f, box.h * 0.19f), assets.fill(SlidePalette.LEAF_MID))
        // Soil line + sprouting marks.
        val soilY = box.y + box.h * 0.78f
        canvas.drawLine(box.x + box.w * 0.20f, soilY, box.x + box.w * 0.84f, soilY, assets.stroke(SlidePalette.EARTH, 5f))
        // m = -1, 0, 1 gives three marks from the same point: the middle one is a straight line
        // down, and the outer two curve out to 24% of the width either side.
        for (m in -1..1) {
            val mark = Path().apply {
                moveTo(cx, soilY)
                quadTo(cx + m * box.w * 0.16f, soilY + box.h * 0.10f, cx + m * box.w * 0.24f, soilY + box.h * 0.18f)
            }
            canvas.drawPath(mark, assets.stroke(SlidePalette.EARTH, 5f))
        }
    }

    /** The big idea's disc: a green leaf with two sparks and an arrow
     *  pointing down onto it. */
    private fun drawFoodFactory(canvas: Canvas, box: SlideRect) {
        // The disc is a circle of half the box width; the box is treated as square.
        val r = box.w / 2f
        val cx = box.x + r
        val cy = box.y + r
        canvas.drawCircle(cx, cy, r, assets.fill(0xFFE7F8EA.toInt()))
        // The leaf is 1.24r wide from 0.62r left of centre, so it is centred horizontally on the
        // disc.
        canvas.drawPath(leafPath(cx - r * 0.62f, cy - r * 0.34f, r * 1.24f, r * 0.70f), assets.fill(SlidePalette.LEAF))
        // Two sparks beside the leaf.
        spark(canvas, cx + r * 0.52f, cy - r * 0.56f, r * 0.16f)
        spark(canvas, cx - r * 0.50f, cy + r * 0.54f, r * 0.12f)
        // A marigold arrow pointing down onto the leaf.
        val beam = assets.stroke(SlidePalette.MARK, 6f)
        val beamX = cx
        // The shaft runs from 0.86r to 0.46r above the centre, and the head at its lower end
        // points straight down.
        canvas.drawLine(beamX, cy - r * 0.86f, beamX, cy - r * 0.46f, beam)
        arrowHead(canvas, beamX, cy - r * 0.46f, 0f, 1f, 13f, beam)
    }

    /**
     * Draws an eight-ray star: the diagonal rays reach 0.7r on each axis, about 0.99r along the
     * diagonal, so all eight rays are nearly the same length.
     */
    private fun spark(canvas: Canvas, x: Float, y: Float, r: Float) {
        val p = assets.stroke(SlidePalette.MARK, 4f)
        canvas.drawLine(x - r, y, x + r, y, p)
        canvas.drawLine(x, y - r, x, y + r, p)
        canvas.drawLine(x - r * 0.7f, y - r * 0.7f, x + r * 0.7f, y + r * 0.7f, p)
        canvas.drawLine(x - r * 0.7f, y + r * 0.7f, x + r * 0.7f, y - r * 0.7f, p)
    }

    /** Raised hands: three rounded mitts across the strip. */
    private fun drawHands(canvas: Canvas, box: SlideRect) {
        // Mitts are one pitch wide and 1.35 pitches apart, so the third ends at 3.7 of the 4.4
        // pitches, about 84% of the strip; a 220-wide strip gives 50-wide mitts at 0, 67.5 and
        // 135.
        val pitch = box.w / 4.4f
        // Each mitt is 78% of the strip's height, centred vertically, with corners of 42% of its
        // width.
        val palmH = box.h * 0.78f
        val top = box.y + (box.h - palmH) / 2f
        for (i in 0 until 3) {
            val x = box.x + i * pitch * 1.35f
            roundRect(canvas, x, top, pitch, palmH, pitch * 0.42f, SlidePalette.MARK)
        }
    }

    /** The pencil on the board's note card. */
    private fun drawPencil(canvas: Canvas, box: SlideRect) {
        // The pencil's width is 42% of the box height, so it scales with height alone and centres
        // horizontally in the box.
        val w = box.h * 0.42f
        val cx = box.x + box.w / 2f
        // The body runs from 20% down to 78%, then tapers to a point at the bottom centre; the top
        // 20% is the earth-coloured cap.
        val body = Path().apply {
            moveTo(cx - w / 2f, box.y + box.h * 0.20f)
            lineTo(cx + w / 2f, box.y + box.h * 0.20f)
            lineTo(cx + w / 2f, box.y + box.h - box.h * 0.22f)
            lineTo(cx, box.y + box.h)
            lineTo(cx - w / 2f, box.y + box.h - box.h * 0.22f)
            close()
        }
        canvas.drawPath(body, assets.fill(SlidePalette.MARK))
        canvas.drawRect(cx - w / 2f, box.y, cx + w / 2f, box.y + box.h * 0.20f, assets.fill(SlidePalette.EARTH))
        // The ink line marks where the body starts to taper.
        canvas.drawLine(cx - w / 2f, box.y + box.h - box.h * 0.22f, cx + w / 2f, box.y + box.h - box.h * 0.22f, assets.stroke(SlidePalette.INK, 2.5f))
    }

    /**
     * The activity's class timer: a ring with an arc for the time remaining
     * and the time as m:ss. [secondsLeft] null = show the whole [totalSeconds].
     * The arc is full at the start and gone at zero.
     */
    private fun drawClassTimer(
        canvas: Canvas,
        box: SlideRect,
        value: SlideRect,
        caption: SlideRect,
        valueSizePt: Float,
        captionSizePt: Float,
        totalSeconds: Int,
        secondsLeft: Int?,
        context: SlideContext,
    ) {
        // The ring is sized from the box width; insetting the radius by half the stroke keeps the
        // stroke's outer edge on the box's left and right sides.
        val size = box.w
        val stroke = TIMER_STROKE
        val radius = size / 2f - stroke / 2f
        val cx = box.x + size / 2f
        val cy = box.y + box.h / 2f
        val ring = RectF(cx - radius, cy - radius, cx + radius, cy + radius)
        // The full pale ring is drawn first so the remaining-time arc shows on it.
        canvas.drawArc(ring, 0f, 360f, false, assets.stroke(0xFFE4DCCB.toInt(), stroke))
        // The total is floored at 1 so the division cannot be by zero; with a total of 0 and no
        // reading, left becomes 1 and the face reads "0:01".
        val total = totalSeconds.coerceAtLeast(1)
        // The reading is clamped to 0 through total: -5 becomes 0, and a value above the total
        // draws a full ring.
        val left = (secondsLeft ?: total).coerceIn(0, total)
        val fraction = left.toFloat() / total
        // The arc starts at twelve o'clock and sweeps clockwise; 75 seconds left of 300 gives
        // 0.25, a 90-degree arc and "1:15", and a fraction of 0 draws no arc.
        if (fraction > 0f) canvas.drawArc(ring, -90f, 360f * fraction, false, assets.stroke(SlidePalette.MARK, stroke))
        val theTime = String.format("%d:%02d", left / 60, left % 60)
        // The time is measured at the value box width and centred vertically in that box.
        val vH = measure.measure(theTime, NoteFont.Display, valueSizePt, value.w).heightPt
        text(
            canvas, theTime, NoteFont.Display, valueSizePt,
            value.x, value.y + (value.h - vH) / 2f, value.w,
            SlidePalette.INK, align = SlideAlign.Center,
        )
        // The caption appears only before the timer has a reading; once counting, the face shows
        // just the time.
        if (secondsLeft == null) {
            text(
                canvas, SlideLayoutEngine.timerCaption(context), NoteFont.Title, captionSizePt,
                caption.x, caption.y, caption.w, SlidePalette.QUIET, align = SlideAlign.Center,
            )
        }
    }

    /** The chunky arrow between the equation's sides. */
    private fun drawEquationArrow(canvas: Canvas, box: SlideRect) {
        // The shaft spans 12% to 88% of the box width along its vertical middle, and the head
        // points along +x at the right end.
        val cy = box.y + box.h / 2f
        val paint = assets.stroke(SlidePalette.MARK, 7f)
        val toX = box.x + box.w * 0.88f
        canvas.drawLine(box.x + box.w * 0.12f, cy, toX, cy, paint)
        arrowHead(canvas, toX, cy, 1f, 0f, 16f, paint)
    }

    // endregion

    // region CardMotifs — the set every CompareTwo card draws from

    /** Draw [motif] into [box]: a cream disc with a green stroked glyph. */
    fun drawMotif(canvas: Canvas, motif: CardMotif, box: SlideRect) {
        // The disc's diameter is the smaller side, so it stays round in any box.
        val size = Math.min(box.w, box.h)
        val cx = box.x + box.w / 2f
        val cy = box.y + box.h / 2f
        canvas.drawCircle(cx, cy, size / 2f, assets.fill(SlidePalette.CHALK))
        // The glyph's scale, centred on the disc.
        val s = size * 0.30f
        val stroke = assets.stroke(SlidePalette.LEAF, 4.5f)
        // Only the flask's bubbles use the fill; every other glyph is stroked.
        val fill = assets.fill(SlidePalette.LEAF)
        when (motif) {
            // The plant: stem + a leaf pair.
            CardMotif.Plant -> {
                // The stem runs from s below the centre to half s above, with the two stroked
                // leaves near its top.
                canvas.drawLine(cx, cy + s, cx, cy - s * 0.5f, stroke)
                canvas.drawPath(leafPath(cx, cy - s * 0.5f, s * 0.95f, s * 0.7f), stroke)
                canvas.drawPath(leafPath(cx - s * 0.95f, cy, s * 0.95f, s * 0.7f), stroke)
            }
            // The animal: a head + two ears.
            CardMotif.Animal -> {
                // The head circle sits a quarter s below centre; the ears are two strokes rising
                // outward to 0.85s above centre.
                canvas.drawCircle(cx, cy + s * 0.25f, s * 0.60f, stroke)
                canvas.drawLine(cx - s * 0.45f, cy - s * 0.25f, cx - s * 0.62f, cy - s * 0.85f, stroke)
                canvas.drawLine(cx + s * 0.45f, cy - s * 0.25f, cx + s * 0.62f, cy - s * 0.85f, stroke)
            }
            CardMotif.Drop -> canvas.drawPath(dropPath(cx, cy, s), stroke)
            CardMotif.Flame -> {
                // The inner drop is 46% of the outer and shifted 0.3s down, so its bottom at
                // cy+0.76s stays inside the outer drop.
                canvas.drawPath(dropPath(cx, cy, s), stroke)
                canvas.drawPath(dropPath(cx, cy + s * 0.3f, s * 0.46f), stroke)
            }
            CardMotif.Leaf -> canvas.drawPath(leafPath(cx - s * 0.9f, cy - s * 0.75f, s * 1.8f, s * 1.5f), stroke)
            CardMotif.Sun -> {
                // Eight rays at 45-degree steps run from 0.68s to s, leaving a 0.22s gap outside
                // the 0.46s circle.
                canvas.drawCircle(cx, cy, s * 0.46f, stroke)
                for (k in 0 until 8) {
                    val a = Math.toRadians(k * 45.0)
                    val dx = cos(a).toFloat()
                    val dy = sin(a).toFloat()
                    canvas.drawLine(cx + dx * s * 0.68f, cy + dy * s * 0.68f, cx + dx * s, cy + dy * s, stroke)
                }
            }
            // The book: two facing pages.
            CardMotif.Book -> {
                // The spine runs the full height of the pages; the outline is one closed path with
                // both page tops rising to meet it.
                canvas.drawLine(cx, cy - s * 0.72f, cx, cy + s * 0.80f, stroke)
                val page = Path().apply {
                    moveTo(cx - s * 1.0f, cy + s * 0.68f)
                    lineTo(cx - s * 1.0f, cy - s * 0.62f)
                    lineTo(cx, cy - s * 0.72f)
                    lineTo(cx + s * 1.0f, cy - s * 0.62f)
                    lineTo(cx + s * 1.0f, cy + s * 0.68f)
                    lineTo(cx, cy + s * 0.80f)
                    close()
                }
                canvas.drawPath(page, stroke)
            }
            // The flask: glass + two bubbles.
            CardMotif.Flask -> {
                // The glass is one closed outline: a narrow neck 0.64s wide widening to a 1.7s
                // base.
                val glass = Path().apply {
                    moveTo(cx - s * 0.32f, cy - s * 1.0f)
                    lineTo(cx - s * 0.32f, cy - s * 0.20f)
                    lineTo(cx - s * 0.85f, cy + s * 0.85f)
                    lineTo(cx + s * 0.85f, cy + s * 0.85f)
                    lineTo(cx + s * 0.32f, cy - s * 0.20f)
                    lineTo(cx + s * 0.32f, cy - s * 1.0f)
                    close()
                }
                canvas.drawPath(glass, stroke)
                canvas.drawCircle(cx - s * 0.20f, cy + s * 0.45f, s * 0.14f, fill)
                canvas.drawCircle(cx + s * 0.26f, cy + s * 0.30f, s * 0.11f, fill)
            }
        }
    }

    // endregion

    // region draw helpers

    /** The small tracked label above a card's heading. */
    private fun eyebrow(canvas: Canvas, value: String, box: SlideRect, sizePt: Float) {
        // A blank eyebrow draws nothing, and no save or translate happens.
        if (value.isBlank()) return
        // The tracking is set on the text paint for this one layout and cleared after drawing.
        val paint = assets.text(NoteFont.Title, sizePt).apply {
            color = SlidePalette.QUIET
            letterSpacing = EYEBROW_TRACKING
        }
        // The eyebrow always lays out start-aligned at the box width.
        val laid = StaticLayoutTextMeasure.layoutOf(uppercaseIfLatin(value), paint, box.w, Layout.Alignment.ALIGN_NORMAL)
        // Translating to the box's corner lets the layout draw from its own origin; restoreToCount
        // undoes it for later drawing.
        val restore = canvas.save()
        canvas.translate(box.x, box.y)
        laid.draw(canvas)
        canvas.restoreToCount(restore)
        // Reset so the shared paint is never left tracked.
        paint.letterSpacing = 0f
    }

    /** The marigold rule under the eyebrow. */
    private fun accentRule(canvas: Canvas, box: SlideRect) {
        // A radius of half the height gives the rule fully round ends.
        roundRect(canvas, box.x, box.y, box.w, box.h, box.h / 2f, SlidePalette.MARK)
    }

    /** A short centred line inside [box], vertically centred. */
    private fun centredText(canvas: Canvas, value: String, font: NoteFont, sizePt: Float, box: SlideRect, colour: Int) {
        // Unlike the other centring sites, the offset floors at 0: a 50-tall box and 70-tall text
        // pin the text to the box top instead of rising 10 above it.
        if (value.isBlank()) return
        val h = measure.measure(value, font, sizePt, box.w).heightPt
        text(canvas, value, font, sizePt, box.x, box.y + Math.max(0f, (box.h - h) / 2f), box.w, colour, align = SlideAlign.Center)
    }

    /** One wrapped paragraph at (x, y), top-anchored; returns the height as
     *  drawn. A blank value or a non-positive width draws nothing and
     *  returns 0. */
    private fun text(
        canvas: Canvas,
        value: String,
        font: NoteFont,
        sizePt: Float,
        x: Float,
        y: Float,
        w: Float,
        colour: Int,
        align: SlideAlign = SlideAlign.Start,
    ): Float {
        // Both early returns skip the save and translate and report a height of 0, which callers
        // use to place following lines.
        if (value.isBlank() || w <= 0f) return 0f
        // The colour is set on every call, so each paragraph draws in its own colour.
        val paint = assets.text(font, sizePt).apply { color = colour }
        // The wrap width is w and the alignment is mapped onto Android's layout alignment.
        val laid = StaticLayoutTextMeasure.layoutOf(value, paint, w, align.toAlignment())
        val restore = canvas.save()
        canvas.translate(x, y)
        laid.draw(canvas)
        canvas.restoreToCount(restore)
        // The result is the whole wrapped paragraph's height, not one line's.
        return laid.height.toFloat()
    }

    /**
     * Converts a top-left, width and height box to RectF edges and fills it with equal corner
     * radii.
     */
    private fun roundRect(canvas: Canvas, x: Float, y: Float, w: Float, h: Float, r: Float, colour: Int) {
        canvas.drawRoundRect(RectF(x, y, x + w, y + h), r, r, assets.fill(colour))
    }

    /** A two-barb chevron at (tipX, tipY) pointing along (dx, dy). The
     *  direction's length floors at 1e-4 so a zero direction cannot divide
     *  by zero. */
    private fun arrowHead(canvas: Canvas, tipX: Float, tipY: Float, dx: Float, dy: Float, size: Float, paint: Paint) {
        // The flooring only matters for a zero direction; any real direction is normalised to unit
        // length before scaling.
        val length = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat().coerceAtLeast(1e-4f)
        // u points back from the tip along the reversed direction, size long; the two wing points
        // are u rotated one way and the other by the head angle.
        val ux = -dx / length * size
        val uy = -dy / length * size
        val path = Path().apply {
            // For direction (1, 0) and size 16, u is (-16, 0) and the wings land near (tipX-14.38,
            // tipY-7.01) and (tipX-14.38, tipY+7.01); the open path is stroked as two lines
            // meeting at the tip.
            moveTo(tipX + ux * HEAD_COS - uy * HEAD_SIN, tipY + uy * HEAD_COS + ux * HEAD_SIN)
            lineTo(tipX, tipY)
            lineTo(tipX + ux * HEAD_COS + uy * HEAD_SIN, tipY + uy * HEAD_COS - ux * HEAD_SIN)
        }
        canvas.drawPath(path, paint)
    }

    /** A leaf outline in (x, y, w, h), its stalk end at the bottom left. */
    private fun leafPath(x: Float, y: Float, w: Float, h: Float): Path = Path().apply {
        // Here cx is half the width measured from x, not an absolute centre.
        val cx = w / 2f
        // The upper edge curves from the stalk at bottom left to the tip at (x+w, y+0.16h), and
        // the lower edge curves back to the stalk.
        moveTo(x, y + h)
        cubicTo(x + cx * 0.12f, y + h * 0.30f, x + cx * 1.04f, y, x + w, y + h * 0.16f)
        cubicTo(x + w * 0.94f, y + h * 0.70f, x + cx * 0.96f, y + h, x, y + h)
        close()
    }

    /** A water drop centred on (cx, cy) with radius r. */
    private fun dropPath(cx: Float, cy: Float, r: Float): Path = Path().apply {
        // The drop starts at the top and returns there; control points at (±0.95r, -0.10r) make a
        // point at the top, and those at (±0.70r, +r) give a rounded bottom at cy+r.
        moveTo(cx, cy - r)
        cubicTo(cx + r * 0.95f, cy - r * 0.10f, cx + r * 0.70f, cy + r, cx, cy + r)
        cubicTo(cx - r * 0.70f, cy + r, cx - r * 0.95f, cy - r * 0.10f, cx, cy - r)
    }

    /**
     * Android's ALIGN_NORMAL and ALIGN_OPPOSITE follow paragraph direction, so in right-to-left
     * text Start draws on the right and End on the left.
     */
    private fun SlideAlign.toAlignment(): Layout.Alignment = when (this) {
        SlideAlign.Start -> Layout.Alignment.ALIGN_NORMAL
        SlideAlign.Center -> Layout.Alignment.ALIGN_CENTER
        SlideAlign.End -> Layout.Alignment.ALIGN_OPPOSITE
    }

    /** Uppercases the value unless it holds any character at or above U+0900. */
    private fun uppercaseIfLatin(value: String): String =
        if (value.any { it.code >= 0x0900 }) value else value.uppercase(Locale.ROOT)

    private companion object {
        // Paint.letterSpacing is in ems, so 0.10 adds a tenth of the text size between letters.
        const val EYEBROW_TRACKING = 0.10f
        /** The cosine/sine of a chevron head's wing angle (about 26°). */
        const val HEAD_COS = 0.8988f
        // The pair satisfies cos² + sin² ≈ 1, so rotating u keeps each wing about size long.
        const val HEAD_SIN = 0.4384f
        /** The class timer's ring weight. */
        const val TIMER_STROKE = 13.5f
        /** The gap between a label's edge and the start of its leader line. */
        const val LEADER_GAP = 8f
    }

    // endregion
}
