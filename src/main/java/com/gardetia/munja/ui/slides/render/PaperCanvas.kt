/*
 * Renders the teacher's lesson-plan sheets and the one-page student handout onto an Android Canvas
 * in the page coordinates of PaperGeometry. Each public draw method paints the white sheet, then
 * the dark head band with kicker and auto-sized title, then the content boxes that
 * LessonPlanLayout or HandoutLayout results have already positioned, and finally the footer. Slide
 * thumbnails and handout figure art go through a shared SlideCanvas, which also supplies the
 * TextMeasure used here for sizing text. The private text, clippedText and roundRect helpers wrap
 * StaticLayout and rounded-rect drawing, saving and restoring the canvas around each translate or
 * clip.
 */
package com.gardetia.munja.ui.slides.render

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.Layout
import com.gardetia.munja.core.notes.FigureLabel
import com.gardetia.munja.core.notes.LabelSide
import com.gardetia.munja.core.notes.NoteFont
import com.gardetia.munja.core.notes.TextMeasure
import com.gardetia.munja.core.slides.SlideBlock
import com.gardetia.munja.core.slides.SlidesLimits
import com.gardetia.munja.core.slides.layout.HandoutKind
import com.gardetia.munja.core.slides.layout.HandoutLayout
import com.gardetia.munja.core.slides.layout.LaidOutHandout
import com.gardetia.munja.core.slides.layout.LessonPlanLayout
import com.gardetia.munja.core.slides.layout.PaperGeometry
import com.gardetia.munja.core.slides.layout.PlanPage
import com.gardetia.munja.core.slides.layout.SlideContext
import com.gardetia.munja.core.slides.layout.SlideRect
import com.gardetia.munja.ui.notes.render.RenderAssets
import com.gardetia.munja.ui.notes.render.StaticLayoutTextMeasure

/**
 * Draws the two paper documents on an [android.graphics.Canvas]: the teacher's
 * Lesson Plan and the student Handout.
 *
 * The thumbnails *are* [SlideCanvas] renders, scaled into their boxes.
 */
class PaperCanvas(private val assets: RenderAssets, private val slideCanvas: SlideCanvas) {

    /**
     * Shared with the SlideCanvas; used for the title ladder, caption and equation heights, figure
     * label heights and tick row heights.
     */
    val measure: TextMeasure = slideCanvas.measure

    /**
     * Convenience form that builds its own SlideCanvas from the same assets.
     */
    constructor(assets: RenderAssets) : this(assets, SlideCanvas(assets))

    // --- The page -----------------------------------------------------------------------------------

    private fun drawSheet(canvas: Canvas) {
        // Drawn first on every page so every later layer sits on an opaque white page.
        canvas.drawRect(0f, 0f, PaperGeometry.PAGE_W, PaperGeometry.PAGE_H, assets.fill(0xFFFFFFFF.toInt()))
    }

    /**
     * The title starts below the kicker: kickerHeight begins as HEAD_PAD_TOP and, with a kicker,
     * becomes layout height + 2 + HEAD_PAD_TOP, so a 12pt-tall kicker puts the title top at 24.
     */
    private fun drawHeadBand(canvas: Canvas, kicker: String, title: String) {
        canvas.drawRect(0f, 0f, PaperGeometry.PAGE_W, PaperGeometry.HEAD_H, assets.fill(0xFF241F1A.toInt()))

        val save = canvas.save()
        // Everything drawn in the band is clipped to HEAD_H so an oversized title cannot spill
        // onto the page body.
        canvas.clipRect(0f, 0f, PaperGeometry.PAGE_W, PaperGeometry.HEAD_H)
        var kickerHeight = HEAD_PAD_TOP
        if (kicker.isNotBlank()) {
            val kickerPaint = assets.text(NoteFont.Title, PaperGeometry.KICKER_PT)
            kickerPaint.color = 0xFFFFFDF7.toInt()
            kickerPaint.letterSpacing = 0.14f
            val layout = StaticLayoutTextMeasure.layoutOf(kicker, kickerPaint, PaperGeometry.CONTENT_W, Layout.Alignment.ALIGN_NORMAL)
            val kickerSave = canvas.save()
            canvas.translate(PaperGeometry.MARGIN, HEAD_PAD_TOP)
            layout.draw(canvas)
            canvas.restoreToCount(kickerSave)
            kickerHeight = layout.height + 2f + HEAD_PAD_TOP
            // Tracking is put back to zero after the kicker is drawn, so this paint does not keep
            // the 0.14 spacing.
            kickerPaint.letterSpacing = 0f
        }

        // The height left for the title once the kicker and the bottom padding are taken out; the
        // ladder below must fit inside it.
        val titleBand = PaperGeometry.HEAD_H - kickerHeight - HEAD_PAD_BOTTOM
        // If even the smallest rung overflows (a very long title), the clip keeps the band clean.
        val size = TITLE_LADDER.firstOrNull {
            measure.measure(title, NoteFont.Display, it, PaperGeometry.CONTENT_W).heightPt <= titleBand
        } ?: TITLE_LADDER.last()
        text(canvas, title, NoteFont.Display, size, PaperGeometry.MARGIN, kickerHeight, PaperGeometry.CONTENT_W, 0xFFFFFDF7.toInt())
        // Pops both the band clip and any translate, returning the canvas to the state it had
        // before the head band.
        canvas.restoreToCount(save)
    }

    /**
     * The rule sits FOOTER_RULE_UP (13) above the bottom margin and the text baseline
     * FOOTER_BASELINE_UP (4) above it; the page counter is right-aligned by measuring its width.
     */
    private fun drawFooter(canvas: Canvas, wordmark: String, page: Int, pageCount: Int) {
        canvas.drawLine(
            PaperGeometry.MARGIN, PaperGeometry.PAGE_H - PaperGeometry.MARGIN - FOOTER_RULE_UP,
            PaperGeometry.PAGE_W - PaperGeometry.MARGIN, PaperGeometry.PAGE_H - PaperGeometry.MARGIN - FOOTER_RULE_UP,
            assets.stroke(0xFFE4DCCB.toInt(), 0.6f),
        )
        val footPaint = assets.text(NoteFont.Title, PaperGeometry.FOOTER_PT)
        footPaint.color = 0xFF9A938A.toInt()
        val baseline = PaperGeometry.PAGE_H - PaperGeometry.MARGIN - FOOTER_BASELINE_UP
        canvas.drawText(wordmark, PaperGeometry.MARGIN, baseline, footPaint)

        // maxOf keeps the counter consistent when pageCount is too small: page 3 with pageCount 2
        // prints "3 / 3".
        val pageText = "$page / ${maxOf(pageCount, page)}"
        val pageWidth = footPaint.measureText(pageText)
        canvas.drawText(pageText, PaperGeometry.PAGE_W - PaperGeometry.MARGIN - pageWidth, baseline, footPaint)
    }

    // --- Lesson Plan -------------------------------------------------------------------------------

    /** One lesson-plan sheet (portrait A4), page [pageNumber] of [pageCount]. */
    fun drawLessonPlanPage(
        canvas: Canvas,
        page: PlanPage,
        kicker: String,
        title: String,
        context: SlideContext,
        pageNumber: Int,
        pageCount: Int,
    ) {
        // Order matters: sheet, head band, thumbnails, clock, back cards, footer, each painting
        // over the previous.
        drawSheet(canvas)
        drawHeadBand(canvas, kicker, title)

        for (thumb in page.thumbs) {
            val art = thumb.art

            // The slide itself, scaled into the art box. Clipped so no figure can bleed past its box
            // and print over the foot band.
            val save = canvas.save()
            // The clip is set in page coordinates before translate and scale, so it bounds the art
            // box exactly whatever the slide draws.
            canvas.clipRect(art.x, art.y, art.right, art.bottom)
            canvas.translate(art.x, art.y)
            // One uniform scale for every thumb, so each slide is laid out at full slide size and
            // shrunk into the box.
            canvas.scale(LessonPlanLayout.thumbScale(), LessonPlanLayout.thumbScale())
            slideCanvas.draw(canvas, slideCanvas.layout(thumb.slide, context), context = context)
            canvas.restoreToCount(save)
            // The border is drawn after restore so it is neither scaled nor clipped.
            canvas.drawRect(RectF(art.x, art.y, art.right, art.bottom), assets.stroke(0xFFE4DCCB.toInt(), 0.7f))

            // The foot band: the number tile, the title, the timer, and a rule under the tile for
            // optional slides.
            val foot = thumb.foot
            // The number tile is 12 wide and 10 tall, starting 3 below the foot top; the number is
            // centred in the same 12pt width.
            val tileW = 12f
            roundRect(canvas, foot.x, foot.y + 3f, tileW, 10f, 3f, 0xFFFFF1DC.toInt())
            text(canvas, thumb.number.toString(), NoteFont.Display, 7f, foot.x, foot.y + 3.5f, tileW, 0xFFE07C00.toInt(), Layout.Alignment.ALIGN_CENTER)

            // The minutes readout occupies a fixed 26pt column ending at foot.right, aligned to
            // its right edge.
            val timeW = 26f
            text(
                canvas,
                "${PaperGeometry.minutesOf(thumb.slide.seconds)} min",
                NoteFont.Title, 6.5f,
                foot.right - timeW, foot.y + 3.5f, timeW, 0xFF6B6560.toInt(), Layout.Alignment.ALIGN_OPPOSITE,
            )

            val titleX = foot.x + tileW + 4f
            // Whatever is left between tile and time: a 150pt foot gives 150 - 12 - 26 - 8 = 104;
            // it never drops below 10.
            val titleW = (foot.w - tileW - timeW - 8f).coerceAtLeast(10f)
            // Clipped to 11pt high, so a long title shows only its first line rather than wrapping
            // into the next row.
            clippedText(canvas, thumb.slide.title, NoteFont.Body, 6.5f, titleX, foot.y + 3.5f, titleW, 11f, 0xFF241F1A.toInt())

            if (thumb.slide.optional) {
                // Optional slides get a short orange rule under the number tile, 3 above the foot
                // bottom.
                canvas.drawLine(foot.x, foot.bottom - 3f, foot.x + tileW, foot.bottom - 3f, assets.stroke(0xFFE07C00.toInt(), 1.2f))
            }
        }

        val clock = page.clock
        // A page may have no timeline; then the whole clock block is skipped.
        if (clock != null) {
            roundRect(canvas, clock.bar.x, clock.bar.y, clock.bar.w, clock.bar.h, clock.bar.h / 2f, 0xFFFFFBF2.toInt())
            for (seg in clock.segments) {
                // Each segment stops 1pt short of its width to leave a gap between slides, with a
                // tint fill and a 2.5pt ink strip along the bar bottom.
                canvas.drawRect(seg.x, clock.bar.y, seg.x + seg.w - 1f, clock.bar.bottom, assets.fill(SlidePalette.actTint(seg.slide.act)))
                canvas.drawRect(seg.x, clock.bar.bottom - 2.5f, seg.x + seg.w - 1f, clock.bar.bottom, assets.fill(SlidePalette.actInk(seg.slide.act)))
            }
            // Time not used by any slide is shown as a neutral block, when the layout provides
            // one.
            clock.spare?.let { canvas.drawRect(it.x, it.y, it.right, it.bottom, assets.fill(0xFFE4DCCB.toInt())) }
            for (mark in clock.marks) {
                // Each time mark is drawn under the bar in a fixed 20pt-wide box starting at its
                // x.
                text(canvas, mark.label, NoteFont.Body, LessonPlanLayout.CLOCK_MARK_PT, mark.x, clock.bar.bottom + LessonPlanLayout.CLOCK_MARK_GAP, 20f, 0xFF9A938A.toInt())
            }
            text(canvas, clock.readoutText, NoteFont.Title, LessonPlanLayout.CLOCK_READOUT_PT, clock.readout.x, clock.readout.y, clock.readout.w, 0xFF241F1A.toInt(), Layout.Alignment.ALIGN_OPPOSITE)
        }

        for (back in page.backs) {
            // Each back card is a pale rounded box with a 3pt orange strip down its left edge.
            roundRect(canvas, back.box.x, back.box.y, back.box.w, back.box.h, 5f, 0xFFFFFBF2.toInt())
            roundRect(canvas, back.box.x, back.box.y, 3f, back.box.h, 1.5f, 0xFFE07C00.toInt())

            text(canvas, LessonPlanLayout.backHeader(back.slide), NoteFont.Title, LessonPlanLayout.BACK_HEADER_PT, back.header.x, back.header.y, back.header.w, 0xFF241F1A.toInt())
            for (row in back.rows) {
                text(canvas, row.label, NoteFont.Display, LessonPlanLayout.BACK_LABEL_PT, row.tag.x, row.tag.y, row.tag.w, 0xFFE07C00.toInt())
                // Body size comes from the page, not a constant, so the layout decides how small
                // back text must be to fit.
                text(canvas, row.text, NoteFont.Body, page.backBodyPt, row.body.x, row.body.y, row.body.w, 0xFF241F1A.toInt())
            }
        }

        drawFooter(canvas, PLAN_WORDMARK, pageNumber, pageCount)
    }

    // --- Handout -----------------------------------------------------------------------------------

    fun drawHandout(canvas: Canvas, laid: LaidOutHandout, kicker: String, title: String, context: SlideContext) {
        // The handout shares the sheet, head band and footer with the lesson plan; only the body
        // sections differ.
        drawSheet(canvas)
        drawHeadBand(canvas, kicker, title)

        for (section in laid.sections) {
            when (section.kind) {
                // The cast relies on the layout pairing each kind with the matching block type; a
                // mismatch throws ClassCastException.
                HandoutKind.Figure -> drawHandoutFigure(canvas, section.block as SlideBlock.LabelledFigure, section.box)
                HandoutKind.Equation -> drawHandoutEquation(canvas, section.block as SlideBlock.WordEquation, section.box)
                HandoutKind.Recap -> drawHandoutRecap(canvas, section.block as SlideBlock.RecapTicks, section.box)
                // Homework reads the same RecapTicks block as Recap but draws only its homework
                // text.
                HandoutKind.Homework -> drawHandoutHomework(canvas, section.block as SlideBlock.RecapTicks, section.box, context)
            }
        }

        // A handout is one page; the footer says so and does not pretend to a count.
        drawFooter(canvas, HANDOUT_WORDMARK, 1, 1)
    }

    private fun drawHandoutFigure(canvas: Canvas, block: SlideBlock.LabelledFigure, box: SlideRect) {
        roundRect(canvas, box.x, box.y, box.w, box.h, 10f, 0xFFFFFBF2.toInt())
        // A blank caption counts as no caption, so it reserves no height.
        val caption = block.caption?.takeIf(String::isNotBlank)
        val captionH = caption?.let { PaperGeometry.textH(it, NoteFont.Body, HandoutLayout.CAPTION_PT, box.w, measure) } ?: 0f
        val captionGap = if (caption != null) HandoutLayout.FIG_LABEL_V_GAP + captionH else 0f
        val indexed = block.labels.withIndex()
        // Top labels join the left column and Bottom labels the right; each keeps its original
        // index.
        val left = indexed.filter { it.value.side == LabelSide.Left || it.value.side == LabelSide.Top }
        val right = indexed.filter { it.value.side == LabelSide.Right || it.value.side == LabelSide.Bottom }
        // A 132pt gutter is reserved only on sides that have labels.
        val leftGutter = if (left.isEmpty()) 0f else 132f
        val rightGutter = if (right.isEmpty()) 0f else 132f

        val ax = box.x + HandoutLayout.FIG_PAD + leftGutter
        // Art width is what remains after 24 of padding and both gutters, with an 80 floor: a
        // 500-wide box with labels on both sides gives 500 - 24 - 264 = 212.
        val aw = (box.w - 24f - leftGutter - rightGutter).coerceAtLeast(80f)
        val ay = box.y + HandoutLayout.FIG_PAD
        // The caption area comes off the art height, with a 60 floor.
        val ah = (box.h - 24f - captionGap).coerceAtLeast(60f)
        // The art is drawn before labels so the leader lines and dots lie over it.
        slideCanvas.drawArt(canvas, block.figure, SlideRect("handout/art", ax, ay, aw, ah))

        val leader = assets.stroke(0xFFE07C00.toInt(), 1.1f)
        val dot = assets.fill(0xFFE07C00.toInt())

        // Stacks one side's labels, vertically centred on the art, each with a leader to its point.
        fun place(labels: List<IndexedValue<FigureLabel>>, leftSide: Boolean) {
            if (labels.isEmpty()) return
            val heights = labels.map { HandoutLayout.labelHeight(it.value, measure) }
            // Total height of the column, with one gap between each pair of labels: three labels
            // of 20 with gap 8 give 76.
            val stack = heights.sum() + (heights.size - 1) * HandoutLayout.FIG_LABEL_V_GAP
            // Centres the column on the art: ah 200 and stack 76 start it 62 below ay; a column
            // taller than the art starts at ay.
            var y = ((ah - stack) / 2f).coerceAtLeast(0f) + ay
            // Left labels sit inside the left padding; right labels end FIG_LABEL_W before the
            // right padding.
            val x = if (leftSide) box.x + HandoutLayout.FIG_PAD else box.x + box.w - HandoutLayout.FIG_PAD - HandoutLayout.FIG_LABEL_W

            labels.forEachIndexed { i, (_, label) ->
                val height = heights[i]
                // The anchor follows the label's middle but is clamped to the art's vertical span.
                val anchorY = (height / 2f + y).coerceIn(ay, ay + ah)
                // Leaders land 16% across the art for the left side and 84% for the right side.
                val anchorX = ax + (if (leftSide) 0.16f else 0.84f) * aw
                // The leader leaves from the middle of the label's first line.
                canvas.drawLine(
                    if (leftSide) x + HandoutLayout.FIG_LABEL_W + 3f else x - 3f, y + minOf(height, 12.150001f) / 2f,
                    anchorX, anchorY,
                    leader,
                )
                canvas.drawCircle(anchorX, anchorY, 1.8f, dot)

                // Left labels align to their right edge so the text hugs the art; right labels
                // align left.
                val align = if (leftSide) Layout.Alignment.ALIGN_OPPOSITE else Layout.Alignment.ALIGN_NORMAL
                // text returns the drawn height, so nameBottom is where the optional detail line
                // begins, 2pt lower.
                val nameBottom = text(canvas, label.text, NoteFont.Title, HandoutLayout.LABEL_PT, x, y, HandoutLayout.FIG_LABEL_W, 0xFF241F1A.toInt(), align) + y
                label.detail?.takeIf(String::isNotBlank)?.let {
                    text(canvas, it, NoteFont.Body, HandoutLayout.LABEL_DETAIL_PT, x, nameBottom + 2f, HandoutLayout.FIG_LABEL_W, 0xFF6B6560.toInt(), align)
                }
                // Advances by the measured height, not the drawn one, keeping the stack in step
                // with the stack total computed above.
                y += height + HandoutLayout.FIG_LABEL_V_GAP
            }
        }

        place(left, leftSide = true)
        place(right, leftSide = false)

        if (caption != null) {
            // The caption is centred across the full box width, bottom-aligned inside the padding.
            text(canvas, caption, NoteFont.Body, HandoutLayout.CAPTION_PT, box.x, box.bottom - HandoutLayout.FIG_PAD - captionH, box.w, 0xFF6B6560.toInt(), Layout.Alignment.ALIGN_CENTER)
        }
    }

    private fun drawHandoutEquation(canvas: Canvas, block: SlideBlock.WordEquation, box: SlideRect) {
        roundRect(canvas, box.x, box.y, box.w, box.h, 9f, 0xFFFFF1DC.toInt())
        // Both equation and condition wrap to the box width minus 40.
        val innerW = box.w - 40f
        val equation = "${block.left}  \u2192  ${block.right}"

        val eqH = PaperGeometry.textH(equation, NoteFont.Mono, HandoutLayout.EQUATION_PT, innerW, measure)
        val conditionRaw = block.condition?.takeIf(String::isNotBlank)
        // The condition's height includes the 6pt gap above it, so centring counts it.
        val conditionH = conditionRaw?.let { PaperGeometry.textH(it, NoteFont.Body, HandoutLayout.CONDITION_PT, innerW, measure) + 6f } ?: 0f
        // The pair is centred vertically: box.h 80 with eqH 20 and conditionH 20 gives top = box.y
        // + 20; it never rises above EQ_PAD_V.
        val top = box.y + ((box.h - eqH - conditionH) / 2f).coerceAtLeast(HandoutLayout.EQ_PAD_V)

        // The drawn height of the equation places the condition 6pt below it.
        val eqBottom = top + text(canvas, equation, NoteFont.Mono, HandoutLayout.EQUATION_PT, box.x + HandoutLayout.EQ_PAD_H, top, innerW, 0xFF241F1A.toInt(), Layout.Alignment.ALIGN_CENTER)
        if (conditionRaw != null) {
            text(canvas, conditionRaw, NoteFont.Body, HandoutLayout.CONDITION_PT, box.x + HandoutLayout.EQ_PAD_H, eqBottom + 6f, innerW, 0xFF6B6560.toInt(), Layout.Alignment.ALIGN_CENTER)
        }
    }

    private fun drawHandoutRecap(canvas: Canvas, block: SlideBlock.RecapTicks, box: SlideRect) {
        // Row heights come from HandoutLayout and are matched to items by index.
        val rows = HandoutLayout.tickRows(block, measure)
        // Blank items are dropped and at most MAX_TICKS kept before row heights are looked up by
        // index.
        val items = block.items.filter { it.isNotBlank() }.take(SlidesLimits.MAX_TICKS)
        val textW = box.w - 14f - HandoutLayout.TICK_DISC - HandoutLayout.TICK_GAP

        var y = box.y
        items.forEachIndexed { index, item ->
            val rowH = rows.getOrElse(index) { 29f }
            roundRect(canvas, box.x, y, box.w, rowH, 7f, 0xFFFFFBF2.toInt())

            // The tick disc has radius 7.5 and sits TICK_PAD in from the row's top-left corner.
            val tickX = box.x + HandoutLayout.TICK_PAD + 7.5f
            val rowTop = y + HandoutLayout.TICK_PAD
            val tickY = rowTop + 7.5f
            canvas.drawCircle(tickX, tickY, 7.5f, assets.fill(0xFFE7F8EA.toInt()))
            // A green tick inside the circle.
            val mark = Path().apply {
                moveTo(tickX - 3.1499999f, tickY + 0.29999998f)
                lineTo(tickX - 0.75f, tickY + 2.85f)
                lineTo(tickX + 3.45f, tickY - 2.7f)
            }
            canvas.drawPath(mark, assets.stroke(0xFF2F8F4E.toInt(), 1.5f))

            // Text starts past the disc and gap, top-aligned with the disc.
            text(canvas, item, NoteFont.Body, HandoutLayout.TICK_PT, box.x + HandoutLayout.TICK_PAD + HandoutLayout.TICK_DISC + HandoutLayout.TICK_GAP, rowTop, textW, 0xFF241F1A.toInt())
            y += rowH + HandoutLayout.TICK_ROW_GAP
        }
    }

    private fun drawHandoutHomework(canvas: Canvas, block: SlideBlock.RecapTicks, box: SlideRect, context: SlideContext) {
        // No homework text means nothing is drawn, not even the box.
        val homework = block.homework?.takeIf(String::isNotBlank) ?: return
        roundRect(canvas, box.x, box.y, box.w, box.h, 8f, 0xFFFFF1DC.toInt())
        // A Devanagari label is used when context.marathi is set, otherwise "HOMEWORK".
        val label = if (context.marathi) "\u0917\u0943\u0939\u092a\u093e\u0920" else "HOMEWORK"
        val labelTop = box.y + HandoutLayout.HOMEWORK_PAD
        val labelBottom = labelTop + text(canvas, label, NoteFont.Display, 7.5f, box.x + HandoutLayout.HOMEWORK_PAD, labelTop, box.w, 0xFFE07C00.toInt())
        // The homework text starts 3pt under the label and wraps to box width minus 24.
        text(canvas, homework, NoteFont.Title, HandoutLayout.HOMEWORK_PT, box.x + HandoutLayout.HOMEWORK_PAD, labelBottom + 3f, box.w - 24f, 0xFF241F1A.toInt())
    }

    // --- Drawing primitives -------------------------------------------------------------------------

    /** Draws [value] wrapped to [w] at ([x], [y]) and returns the height it took. */
    private fun text(
        canvas: Canvas,
        value: String,
        font: NoteFont,
        sizePt: Float,
        x: Float,
        y: Float,
        w: Float,
        colour: Int,
        alignment: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL,
    ): Float {
        // Blank text or non-positive width draws nothing and returns 0, so callers stacking by the
        // returned height add nothing.
        if (value.isBlank() || w <= 0f) return 0f
        val paint = assets.text(font, sizePt)
        paint.color = colour
        // The layout height returned below is that of this wrapped layout, matching what was
        // drawn.
        val layout = StaticLayoutTextMeasure.layoutOf(value, paint, w, alignment)
        val save = canvas.save()
        canvas.translate(x, y)
        layout.draw(canvas)
        canvas.restoreToCount(save)
        return layout.height.toFloat()
    }

    /**
     * Like text, but clipped to an h-tall box, so any wrapped lines past h are hidden; it returns
     * nothing.
     */
    private fun clippedText(
        canvas: Canvas,
        value: String,
        font: NoteFont,
        sizePt: Float,
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        colour: Int,
    ) {
        if (value.isBlank() || w <= 0f) return
        val save = canvas.save()
        canvas.clipRect(x, y, x + w, y + h)
        text(canvas, value, font, sizePt, x, y, w, colour)
        canvas.restoreToCount(save)
    }

    /**
     * Takes width and height rather than right and bottom, and fills with a corner radius r on
     * both axes.
     */
    private fun roundRect(canvas: Canvas, x: Float, y: Float, w: Float, h: Float, r: Float, colour: Int) {
        canvas.drawRoundRect(RectF(x, y, x + w, y + h), r, r, assets.fill(colour))
    }

    /**
     * Footer offsets are measured upward from the bottom margin; head paddings are inside the dark
     * band.
     */
    private companion object {
        const val FOOTER_BASELINE_UP = 4f
        const val FOOTER_RULE_UP = 13f
        const val HANDOUT_WORDMARK = "MUNJA STUDENT HANDOUT"
        const val HEAD_PAD_BOTTOM = 6f
        const val HEAD_PAD_TOP = 10f
        const val PLAN_WORDMARK = "MUNJA LESSON PLAN"

        // Title sizes tried largest first; the first that fits the band is used.
        val TITLE_LADDER = listOf(22f, 19f, 16f, 13.5f, 11f)
    }
}
