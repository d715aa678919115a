/*
 * Paints a note page onto an Android Canvas in point space. A caller first calls layout to pack
 * the page against this renderer's own TextMeasure, then passes the result to draw. draw paints
 * the background, the head band, every placed block in list order and then the footer, so later
 * layers cover earlier ones. Card, flow, figure, tick and question drawers ask
 * NotePageLayoutEngine for their geometry again with the same measure, so drawn positions match
 * the space that was reserved. All text goes through the text helper, whose returned height
 * callers add to a running y cursor.
 */
package com.gardetia.munja.ui.notes.render

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.Layout
import com.gardetia.munja.core.notes.CardMotif
import com.gardetia.munja.core.notes.FigureShape
import com.gardetia.munja.core.notes.LaidOutPage
import com.gardetia.munja.core.notes.NoteBlock
import com.gardetia.munja.core.notes.NoteFont
import com.gardetia.munja.core.notes.NotePage
import com.gardetia.munja.core.notes.NotePageLayoutEngine
import com.gardetia.munja.core.notes.NoteTypeScale
import com.gardetia.munja.core.notes.PlacedBlock
import com.gardetia.munja.core.notes.TextMeasure
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Draws a [NotePage] onto an Android [Canvas] in PDF point space (origin top-left,
 * y down).
 *
 * @param assets supplies every Paint.
 */
class NotePageRenderer(private val assets: RenderAssets) {

    /** Same measurement engine the layout engine packed against. */
    val measure: TextMeasure = StaticLayoutTextMeasure(assets)

    /** Lays [page] out for this renderer's measure. */
    fun layout(page: NotePage): LaidOutPage = NotePageLayoutEngine.layout(page, measure)

    /**
     * Paints [laid] — a page laid out earlier by [layout] — onto [canvas].
     * [pageCount] feeds the footer's `2 / 3`.
     */
    fun draw(canvas: Canvas, page: NotePage, laid: LaidOutPage, pageCount: Int = page.index + 1) {
        // The type scale chosen during layout is handed to every block drawer, so text is drawn at
        // the sizes it was packed at.
        val type = laid.type
        // The full-page background is painted first because every later draw call paints over it.
        canvas.drawRect(0f, 0f, NotePageLayoutEngine.PAGE_W, NotePageLayoutEngine.PAGE_H, assets.fill(-1))
        drawHeadBand(canvas, page)
        // Blocks are drawn in list order and at the positions layout gave them; nothing here
        // checks for overlap.
        laid.items.forEach { drawBlock(canvas, it, type) }
        // The footer is drawn last, so it sits above any block that reaches into its area.
        drawFooter(canvas, page, pageCount)
    }

    // --- chrome -----------------------------------------------------------------

    /** The head band: the optional kicker and the page title. */
    private fun drawHeadBand(canvas: Canvas, page: NotePage) {
        // The band is drawn before the clip is set, across the full page width and HEAD_H tall.
        canvas.drawRect(0f, 0f, NotePageLayoutEngine.PAGE_W, NotePageLayoutEngine.HEAD_H, assets.fill(-15370315))
        // Saving before clipping lets restoreToCount(saved) at the end remove the clip and any
        // nested saves together.
        val saved = canvas.save()
        canvas.clipRect(0f, 0f, NotePageLayoutEngine.PAGE_W, NotePageLayoutEngine.HEAD_H)

        // The running top cursor starts HEAD_PAD_TOP below the page edge and moves down past the
        // kicker if there is one.
        var top = HEAD_PAD_TOP
        // A blank kicker draws nothing and adds no gap, so the title starts at HEAD_PAD_TOP.
        if (page.kicker.isNotBlank()) {
            val kickerPaint = assets.kicker(NotePageLayoutEngine.KICKER_PT)
            val kickerLayout = StaticLayoutTextMeasure.layoutOf(
                page.kicker, kickerPaint, NotePageLayoutEngine.CONTENT_W, Layout.Alignment.ALIGN_NORMAL,
            )
            // StaticLayout draws from its own origin, so the canvas is translated to the margin
            // and restored afterwards. The clip from the outer save stays in force.
            val kickerSaved = canvas.save(); canvas.translate(NotePageLayoutEngine.MARGIN, top); kickerLayout.draw(canvas); canvas.restoreToCount(kickerSaved)
            // Example: a kicker 12pt high moves the title top from 10 to 10 + 12 + 2 = 24.
            top += kickerLayout.height + KICKER_GAP
        }

        // The title budget is what is left under the kicker.
        val budget = NotePageLayoutEngine.HEAD_H - top - HEAD_PAD_BOTTOM
        // The first, largest ladder size whose measured title height fits the budget is used. If
        // 23 and 20 overflow but 17 fits, the title is drawn at 17. If none fits, the smallest
        // size is used anyway and the band clip cuts off the overflow.
        val title = TITLE_LADDER.firstOrNull { step ->
            measure.measure(page.title, NoteFont.Display, step, NotePageLayoutEngine.CONTENT_W).heightPt <= budget
        } ?: TITLE_LADDER.last()
        // The returned height is ignored because nothing is stacked below the title inside the
        // band.
        text(canvas, page.title, NoteFont.Display, title, NotePageLayoutEngine.MARGIN, top, NotePageLayoutEngine.CONTENT_W, -1)

        // This undoes the band clip so the blocks and footer are not limited to the head band.
        canvas.restoreToCount(saved)
    }

    /** Margin rule and the `MUNJA TEACHER NOTES   2 / 3` line. */
    private fun drawFooter(canvas: Canvas, page: NotePage, pageCount: Int) {
        // The rule's y is 806 − 13 = 793, which is FOOTER_RULE_UP above the same reference the
        // baseline uses.
        val rule = 806f - FOOTER_RULE_UP
        canvas.drawLine(NotePageLayoutEngine.MARGIN, rule, 559f, rule, assets.stroke(-2300180, 0.6f))

        // The paint comes from assets and then has its colour set here before both footer strings
        // are drawn with it.
        val paint = assets.text(NoteFont.Title, NotePageLayoutEngine.FOOTER_PT)
        paint.color = -7697775
        canvas.drawText(WORDMARK, NotePageLayoutEngine.MARGIN, 806f - FOOTER_BASELINE_UP, paint)

        // maxOf keeps the total from being smaller than the current page number. Example: index 2
        // with pageCount 1 prints "3 / 3". The default pageCount also gives "n / n".
        val folio = "${page.index + 1} / ${maxOf(pageCount, page.index + 1)}"
        // The folio is right-aligned by ending it at x = 559, so its start is 559 minus its
        // measured width.
        val width = paint.measureText(folio)
        canvas.drawText(folio, 559f - width,
            806f - FOOTER_BASELINE_UP, paint)
    }

    // --- block dispatch ----------------------------------------------------------

    /** Draws one placed block according to its kind. */
    private fun drawBlock(canvas: Canvas, placed: PlacedBlock, s: NoteTypeScale) {
        // Each block kind goes to its own drawer. A paragraph is drawn straight into its placed
        // rect, and its returned height is unused because layout already fixed the rect.
        when (val block = placed.block) {
            is NoteBlock.KeyIdea -> drawKeyIdea(canvas, block, placed, s)
            is NoteBlock.Paragraph -> text(
                canvas, block.text, NoteFont.Body, s.body, placed.x, placed.y, placed.w, -12763834,
            )
            is NoteBlock.LabelledFigure -> drawFigure(canvas, block, placed, s)
            is NoteBlock.ProcessFlow -> drawFlow(canvas, block, placed, s)
            is NoteBlock.EquationBand -> drawEquation(canvas, block, placed, s)
            is NoteBlock.ComparisonCards -> drawCards(canvas, block, placed, s)
            is NoteBlock.Callout -> drawCallout(canvas, block, placed, s)
            is NoteBlock.RecapTicks -> drawTicks(canvas, block, placed, s)
            is NoteBlock.Questions -> drawQuestions(canvas, block, placed, s)
        }
    }

    /** Tinted card, title, then the bold non-blank lines. */
    private fun drawKeyIdea(
        canvas: Canvas, block: NoteBlock.KeyIdea, p: PlacedBlock, s: NoteTypeScale,
    ) {
        // The tinted card fills the whole placed rect, so its height comes from layout and not
        // from what is drawn inside it.
        roundRect(canvas, p.x, p.y, p.w, p.h, 11f, -1838337)
        // The content box is inset by KEY_PAD on every side; the width loses the pad twice.
        val x = p.x + NotePageLayoutEngine.KEY_PAD
        val w = p.w - NotePageLayoutEngine.KEY_PAD * 2
        var y = p.y + NotePageLayoutEngine.KEY_PAD
        // y moves past the title's drawn height plus KEY_TITLE_GAP before the first line is drawn.
        y += text(canvas, block.title, NoteFont.Title, s.keyIdeaTitle, x, y, w, -15370315) + NotePageLayoutEngine.KEY_TITLE_GAP

        // Blank lines are dropped, so they add neither height nor a KEY_LINE_GAP.
        val lines = block.lines.filter { it.isNotBlank() }
        lines.forEachIndexed { i, line ->
            if (i > 0) y += NotePageLayoutEngine.KEY_LINE_GAP
            y += text(canvas, line, NoteFont.BodyBold, s.keyIdeaLine, x, y, w, -14398878)
        }
    }

    /**
     * Variant-toned card: a 3pt accent bar, a tone-coloured title, body copy.
     */
    private fun drawCallout(
        canvas: Canvas, block: NoteBlock.Callout, p: PlacedBlock, s: NoteTypeScale,
    ) {
        // One ink colour from the variant is shared by the accent bar, the title and the body.
        val ink = PrintPalette.calloutInk(block.variant)
        roundRect(canvas, p.x, p.y, p.w, p.h, 10f, PrintPalette.calloutBg(block.variant))
        // The accent bar is 3pt wide, 5pt in from the left and 8pt in from the top and bottom. Its
        // height is p.h − 16, floored at 4: a 40pt card gets a 24pt bar, and a 15pt card gets 4
        // instead of −1.
        roundRect(
            canvas, p.x + 5f, p.y + 8f,
            3f, (p.h - 16f).coerceAtLeast(4f), 1.5f,
            ink,
        )
        val x = p.x + NotePageLayoutEngine.CALLOUT_PAD
        val w = p.w - NotePageLayoutEngine.CALLOUT_PAD * 2
        var y = p.y + NotePageLayoutEngine.CALLOUT_PAD
        // Title height plus a fixed 4pt gap sets where the body text starts; the body's own height
        // is not needed.
        y += text(canvas, block.title, NoteFont.Title, s.calloutTitle, x, y, w, ink) + 4f
        text(canvas, block.text, NoteFont.Body, s.calloutText, x, y, w, ink)
    }

    /** The equation note: a rounded panel with an inner outline, centred mono text. */
    private fun drawEquation(
        canvas: Canvas, block: NoteBlock.EquationBand, p: PlacedBlock, s: NoteTypeScale,
    ) {
        roundRect(canvas, p.x, p.y, p.w, p.h, 12f, -1838337)
        // The outline is inset 1pt and uses radius 11, so it runs parallel to the 12pt outer
        // corner.
        canvas.drawRoundRect(
            RectF(p.x + 1f, p.y + 1f, p.right - 1f, p.bottom - 1f),
            11f, 11f, assets.stroke(437614517, 1.2f),
        )

        val w = p.w - NotePageLayoutEngine.EQ_PAD_H * 2
        // Centre the text vertically in the band instead of anchoring it to the top.
        val blockHeight = measure.measure(block.text, NoteFont.Mono, s.equation, w).heightPt
        text(
            canvas, block.text, NoteFont.Mono, s.equation,
            p.x + NotePageLayoutEngine.EQ_PAD_H, p.y + (p.h - blockHeight) / 2f,
            w, -15370315, Layout.Alignment.ALIGN_CENTER,
        )
    }

    /**
     * Each card: a round badge holding a line motif, the bold title, then its
     * non-blank lines.
     */
    private fun drawCards(
        canvas: Canvas, block: NoteBlock.ComparisonCards, p: PlacedBlock, s: NoteTypeScale,
    ) {
        // Card boxes are recomputed by the layout engine from the same block, origin, width, scale
        // and measure, so each card lands where space was reserved.
        val geometry = NotePageLayoutEngine.cardGeometry(block, p.x, p.y, p.w, s, measure)
        geometry.forEach { box ->
            roundRect(canvas, box.x, box.y, box.w, box.h, 10f, -525572)
            val x = box.x + NotePageLayoutEngine.CARD_PAD
            // The text width is floored at 20, so a very narrow card still lays its text out at a
            // positive width.
            val w = (box.w - NotePageLayoutEngine.CARD_PAD * 2).coerceAtLeast(20f)
            var y = box.y + NotePageLayoutEngine.CARD_PAD

            // The badge centre sits half a motif size in from the card's padded top-left corner.
            val cx = x + NotePageLayoutEngine.CARD_MOTIF / 2f
            val cy = y + NotePageLayoutEngine.CARD_MOTIF / 2f
            canvas.drawCircle(cx, cy, NotePageLayoutEngine.CARD_MOTIF / 2f, assets.fill(-1838337))
            // The motif is drawn in a fixed-size box centred on the badge.
            drawMotif(canvas, box.card.motif, cx, cy, 53.760002f)
            // y moves past the badge and its gap, so the title starts below the motif.
            y += NotePageLayoutEngine.CARD_MOTIF + NotePageLayoutEngine.CARD_MOTIF_GAP

            y += text(canvas, box.card.title, NoteFont.Title, s.cardTitle, x, y, w, -15370315) + NotePageLayoutEngine.CARD_TITLE_GAP
            // Blank lines are skipped. CARD_LINE_GAP goes only between the lines that are drawn.
            box.card.lines.filter { it.isNotBlank() }.forEachIndexed { i, line ->
                if (i > 0) y += NotePageLayoutEngine.CARD_LINE_GAP
                y += text(canvas, line, NoteFont.Body, s.cardLine, x, y, w, -12763834)
            }
        }
    }

    /** Rows of a round check badge followed by the item text. */
    private fun drawTicks(
        canvas: Canvas, block: NoteBlock.RecapTicks, p: PlacedBlock, s: NoteTypeScale,
    ) {
        // Only non-blank items are drawn. Row heights are read by each item's position in this
        // filtered list.
        val items = block.items.filter { it.isNotBlank() }
        // tickRows supplies the row heights. If that list is shorter than the items, getOrElse
        // below falls back to 33pt.
        val heights = NotePageLayoutEngine.tickRows(block, p.w, s, measure)
        // The text column starts after the left pad, the disc and the gap. Its width also loses
        // the right pad.
        val x = p.x + NotePageLayoutEngine.TICK_PAD + NotePageLayoutEngine.TICK_DISC + NotePageLayoutEngine.TICK_GAP
        val w = p.w - NotePageLayoutEngine.TICK_PAD * 2 - NotePageLayoutEngine.TICK_DISC - NotePageLayoutEngine.TICK_GAP

        // Rows stack from the block's top. Each row is its own rounded strip, with no shared panel
        // behind them.
        var y = p.y
        items.forEachIndexed { i, item ->
            val rowH = heights.getOrElse(i) { 33f }
            roundRect(canvas, p.x, y, p.w, rowH, 9f, -656643)

            val cx = p.x + NotePageLayoutEngine.TICK_PAD + NotePageLayoutEngine.TICK_DISC / 2f
            // The disc is centred TICK_PAD + TICK_DISC/2 below the row top, so it lines up with
            // the first text line and is not centred in the row.
            val cy = y + NotePageLayoutEngine.TICK_PAD + NotePageLayoutEngine.TICK_DISC / 2f
            canvas.drawCircle(cx, cy, NotePageLayoutEngine.TICK_DISC / 2f, assets.fill(-2230302))
            // The tick's three points are fixed offsets from the disc centre, so the mark keeps
            // the same size whatever the disc or type size.
            val check = Path().apply {
                moveTo(cx - 3.57f, cy + 0.34f)
                lineTo(cx - 0.85f, cy + 3.23f)
                lineTo(cx + 3.91f, cy - 3.0600002f)
            }
            canvas.drawPath(check, assets.stroke(-13923778, 1.6f))

            // The text starts TICK_PAD below the row top, the same offset as the top of the disc.
            text(canvas, item, NoteFont.Body, s.tick, x, y + NotePageLayoutEngine.TICK_PAD, w, -12763834)
            // Each row advances by its own height plus TICK_ROW_GAP. No gap is added before the
            // first row.
            y += rowH + NotePageLayoutEngine.TICK_ROW_GAP
        }
    }

    /** Panel with a title, then the numbered questions. */
    private fun drawQuestions(
        canvas: Canvas, block: NoteBlock.Questions, p: PlacedBlock, s: NoteTypeScale,
    ) {
        roundRect(canvas, p.x, p.y, p.w, p.h, 12f, -1838337)
        val x = p.x + NotePageLayoutEngine.Q_PAD
        val w = p.w - NotePageLayoutEngine.Q_PAD * 2
        var y = p.y + NotePageLayoutEngine.Q_PAD
        // y moves past the panel title and Q_TITLE_GAP, so the first question starts below it.
        y += text(canvas, block.title, NoteFont.Title, s.sectionTitle, x, y, w, -15370315) + NotePageLayoutEngine.Q_TITLE_GAP

        val items = block.items.filter { it.isNotBlank() }
        val heights = NotePageLayoutEngine.questionRows(block, p.w, s, measure)
        // The number sits at x. The item text is indented by the Q_NUM_W number column and loses
        // that width.
        val textX = x + NotePageLayoutEngine.Q_NUM_W
        val textW = w - NotePageLayoutEngine.Q_NUM_W

        // One paint is reused for all the numbers, and its colour is set again on every pass.
        val numPaint = assets.text(NoteFont.Title, s.question)
        items.forEachIndexed { i, item ->
            if (i > 0) y += NotePageLayoutEngine.Q_ITEM_GAP
            numPaint.color = -15370315
            // drawText places text by its baseline, so y + s.question puts the number's baseline
            // one type size below the row top. The item text is drawn from its top at y.
            canvas.drawText("${i + 1}.", x, y + s.question, numPaint)
            val drawn = text(canvas, item, NoteFont.Body, s.question, textX, y, textW, -12763834)
            // text returns 0 when it draws nothing, which here can only happen when textW ≤ 0. The
            // row then advances by the engine's height for that index, or by 0.
            y += if (drawn > 0f) drawn else heights.getOrElse(i) { 0f }
        }
    }

    // --- flow / figure ------------------------------------------------------------

    /** Card, rounded nodes chained by short arrows, and the note. */
    private fun drawFlow(
        canvas: Canvas, block: NoteBlock.ProcessFlow, p: PlacedBlock, s: NoteTypeScale,
    ) {
        // The flow geometry comes from the same engine call layout used, so the card, nodes and
        // note position match the reserved rect.
        val g = NotePageLayoutEngine.flowGeometry(block, p.x, p.y, p.w, s, measure)
        roundRect(canvas, g.cardX, g.cardY, g.cardW, g.cardH, 14f, -656394)

        val arrowStroke = assets.stroke(-15370315, 1.4f)
        g.nodes.forEachIndexed { i, node ->
            roundRect(canvas, node.x, node.y, node.w, node.h, 10f, -1)
            canvas.drawRoundRect(
                RectF(node.x, node.y, node.x + node.w, node.y + node.h),
                10f, 10f, assets.stroke(-2300180, 1f),
            )
            // The text width inside a node is its width less the horizontal padding on both sides,
            // floored at 12.
            val tw = (node.w - NotePageLayoutEngine.FLOW_NODE_PAD_H * 2).coerceAtLeast(12f)
            // Text is measured with the same font, size and width as it is drawn with, so (node.h
            // − th)/2 centres it vertically.
            val th = measure.measure(node.text, NoteFont.BodyBold, s.node, tw).heightPt
            text(
                canvas, node.text, NoteFont.BodyBold, s.node,
                node.x + NotePageLayoutEngine.FLOW_NODE_PAD_H, node.y + (node.h - th) / 2f,
                tw, -13948109, Layout.Alignment.ALIGN_CENTER,
            )

            // Arrows go only between neighbouring nodes. Each one spans the FLOW_ARROW_W gap to
            // the right of its node, inset ARROW_INSET at both ends.
            if (i < g.nodes.size - 1) {
                val y = node.y + node.h / 2f
                val x0 = node.x + node.w + ARROW_INSET
                val x1 = node.x + node.w + NotePageLayoutEngine.FLOW_ARROW_W - ARROW_INSET
                canvas.drawLine(x0, y, x1, y, arrowStroke)
                // The direction (1, 0) points the head to the right at the arrow's tip.
                arrowHead(canvas, x1, y, 1f, 0f, 5.5f, arrowStroke)
            }
        }

        // The optional note is centred across the card width less FLOW_PAD on each side, at the y
        // the engine gave it.
        g.note?.let {
            text(canvas, it, NoteFont.Body, s.caption, g.cardX + NotePageLayoutEngine.FLOW_PAD, g.noteY,
                g.cardW - NotePageLayoutEngine.FLOW_PAD * 2, -10063494, Layout.Alignment.ALIGN_CENTER)
        }
    }

    /**
     * Card, the artwork, labels on either side joined to their anchors by leader
     * lines that bend [LEADER_BEND] from the art edge, and the caption.
     */
    private fun drawFigure(
        canvas: Canvas, block: NoteBlock.LabelledFigure, p: PlacedBlock, s: NoteTypeScale,
    ) {
        val g = NotePageLayoutEngine.figureGeometry(block, p.x, p.y, p.w, s, measure)
        roundRect(canvas, g.cardX, g.cardY, g.cardW, g.cardH, 14f, -656394)
        // The art is painted before the leaders and anchor dots, so those are drawn on top of it.
        drawArt(canvas, block.figure, g.artX, g.artY, g.artW, g.artH)

        val leaderStroke = assets.stroke(-6641744, 0.9f)
        val anchorFill = assets.fill(-15370315)
        g.labels.forEach { label ->
            val midY = label.y + minOf(label.h, s.label * 1.35f) / 2f
            // A left-column leader starts just right of its label, and a right-column leader
            // starts just left of its label.
            val x0 = if (label.leftColumn) label.x + label.w + LEADER_GAP else label.x - LEADER_GAP
            // The leader runs flat to a bend LEADER_BEND outside the art edge on the label's side,
            // then slants to the anchor.
            val x1 = if (label.leftColumn) g.artX - LEADER_BEND else g.artX + g.artW + LEADER_BEND
            val leader = Path().apply {
                moveTo(x0, midY)
                lineTo(x1, midY)
                lineTo(label.anchorX, label.anchorY)
            }
            canvas.drawPath(leader, leaderStroke)
            canvas.drawCircle(label.anchorX, label.anchorY, 2.4f, anchorFill)

            // Left-column labels use the opposite alignment so their text hugs the leader side.
            val align = if (label.leftColumn) Layout.Alignment.ALIGN_OPPOSITE
            else Layout.Alignment.ALIGN_NORMAL
            // bottom is the label's drawn bottom. Any detail text is placed 2pt below it.
            val bottom = label.y + text(
                canvas, label.label.text, NoteFont.BodyBold, s.label,
                label.x, label.y, label.w, -13948109, align,
            )
            label.label.detail?.takeIf { it.isNotBlank() }?.let {
                text(canvas, it, NoteFont.Body, s.labelDetail,
                    label.x, bottom + 2f, label.w, -10063494, align)
            }
        }

        // The caption is centred across the full placed width, not the card width.
        g.caption?.let {
            text(canvas, it, NoteFont.Body, s.caption, p.x, g.captionY, p.w,
                -10063494, Layout.Alignment.ALIGN_CENTER)
        }
    }

    /**
     * Draws the artwork for [shape] inside the box ([x],[y])+[w]×[h].
     */
    private fun drawArt(canvas: Canvas, shape: FigureShape, x: Float, y: Float, w: Float, h: Float) =
        when (shape) {
            FigureShape.OrganicBlob -> drawOrganicBlob(canvas, x, y, w, h)
            FigureShape.Cycle -> drawCycle(canvas, x, y, w, h)
            FigureShape.ProcessArrows -> drawProcessArrows(canvas, x, y, w, h)
            FigureShape.ContainerBox -> drawContainerBox(canvas, x, y, w, h)
        }

    /** A leaf on a short stem, with a midrib and short veins. */
    private fun drawOrganicBlob(canvas: Canvas, x: Float, y: Float, w: Float, h: Float) {
        // The leaf body takes 84% × 80% of the art box and is centred in it.
        val bw = w * 0.84f
        val bh = h * 0.80f
        val left = x + (w - bw) / 2f
        val top = y + (h - bh) / 2f

        val body = leafPath(left, top, bw, bh)
        // The same path is filled and then stroked, so the outline sits over the fill edge.
        canvas.drawPath(body, assets.fill(-1969964))
        canvas.drawPath(body, assets.stroke(-10580918, 1.6f))

        // The stem rises out of the base of the leaf.
        val lineP = assets.stroke(-10580918, 1.8f)
        val baseY = top + bh
        // The stem leaves the leaf's bottom-left point and angles down and out by 8% of the width
        // and 3% of the height.
        canvas.drawLine(left - bw * 0.08f, baseY + bh * 0.03f, left, baseY, lineP)

        // Midrib along the outside curve, up toward the tip.
        val rib = Path().apply {
            // The rib uses the same three control points that quad uses below, so the veins start
            // on the drawn rib.
            moveTo(left, top + bh)
            quadTo(left + bw * 0.46f, top + bh * 0.56f, left + bw * 0.94f, top + bh * 0.20f)
        }
        canvas.drawPath(rib, assets.stroke(-10580918, 1.4f))

        // Short veins branching off the midrib on either side.
        val dot = assets.stroke(-3809105, 1.1f)
        for (i in 1..4) {
            // For i = 1..4, t is 0.33, 0.50, 0.67 and 0.84, so no vein sits at the root or the
            // tip.
            val t = 0.16f + i * 0.17f // parameter along the rib, root -> tip
            // quad is evaluated once per axis with the rib's control values to find the vein's
            // root point.
            val px = quad(left, left + bw * 0.46f, left + bw * 0.94f, t)
            val py = quad(top + bh, top + bh * 0.56f, top + bh * 0.20f, t)
            canvas.drawLine(px, py, px + bw * 0.07f, py - bh * 0.16f, dot) // toward tip
            canvas.drawLine(px, py, px - bw * 0.03f, py + bh * 0.15f, dot) // toward base
        }
    }

    /** A ring of four arcs, each ending in an arrowhead. */
    private fun drawCycle(canvas: Canvas, x: Float, y: Float, w: Float, h: Float) {
        val cx = x + w / 2f
        val cy = y + h / 2f
        // The radius is 38% of the shorter side, which leaves room inside the box for the 3pt ring
        // and the arrowheads.
        val r = minOf(w, h) * 0.38f

        // A faint disc of the fill inside the ring.
        canvas.drawCircle(cx, cy, r * 0.52f, assets.fill(-1969964))

        val ringP = assets.stroke(-10580918, 3f)
        val oval = RectF(cx - r, cy - r, cx + r, cy + r)

        val segments = 4
        val span = 62f // degrees swept per segment
        // With 4 segments of 62°, the gaps come to (360 − 248) / 4 = 28° each.
        val gapDeg = (360f - segments * span) / segments
        for (i in 0 until segments) {
            // Each segment plus its gap steps 90°, so the arcs start at −80°, 10°, 100° and 190°.
            val start = -80f + i * (gapDeg + span)
            canvas.drawArc(oval, start, span, false, ringP)

            // Arrowhead at the sweep's leading end, pointing along the travel direction.
            val rad = Math.toRadians((start + span).toDouble())
            val tipX = cx + r * cos(rad).toFloat()
            val tipY = cy + r * sin(rad).toFloat()
            arrowHead(canvas, tipX, tipY, -sin(rad).toFloat(), cos(rad).toFloat(), 8f, ringP)
        }
    }

    /** Three rounded boxes in a row with an arrow between each pair. */
    private fun drawProcessArrows(canvas: Canvas, x: Float, y: Float, w: Float, h: Float) {
        // Example: w = 300 gives a 39pt gap and boxes (300 − 78)/3 = 74pt wide.
        val gap = w * 0.13f
        val boxW = (w - gap * 2) / 3
        // The height is capped at the box width, so boxes are never taller than wide. They are
        // then centred vertically in h.
        val boxH = minOf(h * 0.74f, boxW)
        val boxY = y + (h - boxH) / 2f
        val stroke = assets.stroke(-10580918, 2f)

        repeat(3) { i ->
            val bx = x + i * (boxW + gap)
            // The corner radius is 28% of the box height, so the rounding scales with the box.
            val r = boxH * 0.28f
            roundRect(canvas, bx, boxY, boxW, boxH, r, -1969964)
            canvas.drawRoundRect(RectF(bx, boxY, bx + boxW, boxY + boxH), r, r, stroke)
            canvas.drawCircle(bx + boxW / 2f, boxY + boxH / 2f, boxH * 0.16f,
                assets.fill(-3809105))

            // Only the first two boxes get an arrow after them. It covers the middle 60% of the
            // gap, from 20% to 80%.
            if (i < 2) {
                val ay = boxY + boxH / 2f
                val ax0 = bx + boxW + gap * 0.20f
                val ax1 = bx + boxW + gap * 0.80f
                canvas.drawLine(ax0, ay, ax1, ay, stroke)
                arrowHead(canvas, ax1, ay, 1f, 0f, 7f, stroke)
            }
        }
    }

    /** A framed container with an inset panel holding a tiny text skeleton. */
    private fun drawContainerBox(canvas: Canvas, x: Float, y: Float, w: Float, h: Float) {
        // The frame takes 82% × 78% of the art box and is centred in it.
        val bw = w * 0.82f
        val bh = h * 0.78f
        val left = x + (w - bw) / 2f
        val top = y + (h - bh) / 2f
        val r = 18f
        val stroke = assets.stroke(-10580918, 2f)

        roundRect(canvas, left, top, bw, bh, r, -1969964)
        canvas.drawRoundRect(RectF(left, top, left + bw, top + bh), r, r, stroke)

        // Inset panel with a few faint lines of content.
        val ix = left + bw * 0.12f
        // The inset panel starts 12% in and 16% down from the frame's corner and covers 76% × 60%
        // of the frame.
        val iy = top + bh * 0.16f
        val iw = bw * 0.76f
        val ih = bh * 0.60f
        roundRect(canvas, ix, iy, iw, ih, 11f, -1)
        canvas.drawRoundRect(RectF(ix, iy, ix + iw, iy + ih), 11f, 11f,
            assets.stroke(-3809105, 1.2f))

        val line = assets.stroke(-3809105, 1.4f)
        for (i in 1..3) {
            // The lines sit at 1/4, 2/4 and 3/4 of the panel height. The third ends at 62% of the
            // panel width instead of 86%, which makes it shorter.
            val ly = iy + ih * (i / 4f)
            val lx1 = ix + iw * (if (i == 3) 0.62f else 0.86f)
            canvas.drawLine(ix + iw * 0.14f, ly, lx1, ly, line)
        }

        // A short rule under the box.
        val baseY = top + bh + 5f
        canvas.drawLine(left + bw * 0.10f, baseY, left + bw * 0.90f, baseY,
            assets.stroke(-3809105, 1.6f))
    }

    /** A small monochrome line motif in a [size] box centred on ([cx], [cy]). */
    private fun drawMotif(canvas: Canvas, motif: CardMotif, cx: Float, cy: Float, size: Float) {
        // r is half the box size. Every motif is built from multiples of r around the centre, so
        // it scales with size.
        val r = size / 2f
        val stroke = assets.stroke(-15370315, 1.4f)
        // The fill paint is used only by the flask's bubbles; every other motif is outlined with
        // the stroke.
        val fill = assets.fill(-15370315)
        when (motif) {
            CardMotif.Plant -> {
                // The stem runs from the bottom of the box to half a radius above the centre. One
                // leaf grows right from the stem top and one grows left at the centre.
                val top = cy - r * 0.5f
                canvas.drawLine(cx, cy + r, cx, top, stroke)
                val leafW = r * 0.95f
                val leafH = r * 0.7f
                canvas.drawPath(leafPath(cx, top, leafW, leafH), stroke)
                canvas.drawPath(leafPath(cx - leafW, cy, leafW, leafH), stroke)
            }
            CardMotif.Animal -> {
                // The head circle sits a quarter radius below the centre. Its ears start above it
                // and slant outward.
                val drop = r * 0.25f
                canvas.drawCircle(cx, cy + drop, r * 0.6f, stroke)
                val earIn = r * 0.45f
                val earBaseY = cy - drop
                val earOut = r * 0.62f
                val earTipY = cy - r * 0.85f
                canvas.drawLine(cx - earIn, earBaseY, cx - earOut, earTipY, stroke)
                canvas.drawLine(cx + earIn, earBaseY, cx + earOut, earTipY, stroke)
            }
            CardMotif.Drop -> {
                val path = Path().apply {
                    moveTo(cx, cy - r)
                    // Two mirrored cubics run from the top point down to the bottom and back,
                    // closing the drop outline.
                    cubicTo(cx + r * 0.95f, cy - r * 0.1f, cx + r * 0.7f, cy + r, cx, cy + r)
                    cubicTo(cx - r * 0.7f, cy + r, cx - r * 0.95f, cy - r * 0.1f, cx, cy - r)
                }
                canvas.drawPath(path, stroke)
            }
            CardMotif.Flame -> {
                val path = Path().apply {
                    moveTo(cx, cy - r)
                    cubicTo(cx + r * 0.9f, cy - r * 0.1f, cx + r * 0.55f, cy + r, cx, cy + r)
                    cubicTo(cx - r * 0.55f, cy + r, cx - r * 0.9f, cy - r * 0.1f, cx, cy - r)
                    // Inner tongue of the flame.
                    moveTo(cx, cy - r * 0.05f)
                    cubicTo(cx + r * 0.4f, cy + r * 0.35f, cx + r * 0.22f, cy + r * 0.85f, cx, cy + r * 0.85f)
                }
                canvas.drawPath(path, stroke)
            }
            CardMotif.Leaf ->
                canvas.drawPath(leafPath(cx - r * 0.9f, cy - r * 0.75f, r * 1.8f, r * 1.5f), stroke)
            CardMotif.Sun -> {
                canvas.drawCircle(cx, cy, r * 0.46f, stroke)
                // Eight rays 45° apart run from 68% of r out to r, outside the 46% body circle.
                for (i in 0 until 8) {
                    val rad = Math.toRadians((i * 45).toDouble())
                    val dx = cos(rad).toFloat() * r
                    val dy = sin(rad).toFloat() * r
                    canvas.drawLine(cx + dx * 0.68f, cy + dy * 0.68f, cx + dx, cy + dy, stroke)
                }
            }
            CardMotif.Book -> {
                // The spine runs from 0.72r above the centre to 0.8r below it. The closed outline
                // meets it at both ends to form the two pages.
                val spineTop = cy - r * 0.72f
                val spineBottom = cy + r * 0.8f
                canvas.drawLine(cx, spineTop, cx, spineBottom, stroke)
                val path = Path().apply {
                    moveTo(cx - r, cy + r * 0.68f)
                    lineTo(cx - r, cy - r * 0.62f)
                    lineTo(cx, spineTop)
                    lineTo(cx + r, cy - r * 0.62f)
                    lineTo(cx + r, cy + r * 0.68f)
                    lineTo(cx, spineBottom)
                    close()
                }
                canvas.drawPath(path, stroke)
            }
            CardMotif.Flask -> {
                // The neck is 0.32r to each side of the centre. The body flares from 0.2r above
                // the centre to a flat base 0.85r below it.
                val neck = r * 0.32f
                val path = Path().apply {
                    moveTo(cx - neck, cy - r)
                    lineTo(cx - neck, cy - r * 0.2f)
                    lineTo(cx - r * 0.85f, cy + r * 0.85f)
                    lineTo(cx + r * 0.85f, cy + r * 0.85f)
                    lineTo(cx + neck, cy - r * 0.2f)
                    lineTo(cx + neck, cy - r)
                    close()
                }
                canvas.drawPath(path, stroke)
                // Two bubbles in the liquid.
                canvas.drawCircle(cx - r * 0.2f, cy + r * 0.45f, r * 0.12f, fill)
                canvas.drawCircle(cx + r * 0.26f, cy + r * 0.3f, r * 0.09f, fill)
            }
        }
    }

    /**
     * Returns the point at parameter [t] on one axis of the quadratic Bezier `(a, b, c)`.
     */
    private fun quad(a: Float, b: Float, c: Float, t: Float): Float {
        // This is the Bernstein form of a quadratic Bezier: t = 0 gives a, t = 1 gives c, and b
        // only pulls the curve.
        val u = 1f - t
        return u * u * a + 2f * u * t * b + t * t * c
    }

    // --- primitives ---------------------------------------------------------------

    /** Draws [value] as a StaticLayout at ([x], [y]); returns the drawn height. */
    private fun text(
        canvas: Canvas,
        value: String,
        font: NoteFont,
        sizePt: Float,
        x: Float,
        y: Float,
        w: Float,
        color: Int,
        alignment: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL,
    ): Float {
        // Blank text or a width of 0 or less draws nothing and returns 0, so callers that add the
        // result advance by nothing.
        if (value.isBlank() || w <= 0f) return 0f
        // The paint from assets has its colour set here for each call, so each call draws in the
        // colour it passes.
        val paint = assets.text(font, sizePt).apply { this.color = color }
        val layout = StaticLayoutTextMeasure.layoutOf(value, paint, w, alignment)
        // StaticLayout draws from its own origin, so the canvas is translated to (x, y) and
        // restored afterwards.
        val saved = canvas.save()
        canvas.translate(x, y)
        layout.draw(canvas)
        canvas.restoreToCount(saved)
        // The layout height is returned, and callers use it as the vertical advance to the next
        // element.
        return layout.height.toFloat()
    }

    private fun roundRect(canvas: Canvas, x: Float, y: Float, w: Float, h: Float, r: Float, color: Int) {
        // Takes a box as (x, y, w, h) and turns it into the left-top-right-bottom rect Canvas
        // expects. The fill paint comes from assets for the given colour.
        canvas.drawRoundRect(RectF(x, y, x + w, y + h), r, r, assets.fill(color))
    }

    /**
     * A two-stroke open arrowhead at ([tipX], [tipY]) pointing along (dirX, dirY),
     * [size] long, [HEAD_COS]/[HEAD_SIN] half-angle either side.
     */
    private fun arrowHead(
        canvas: Canvas,
        tipX: Float,
        tipY: Float,
        dirX: Float,
        dirY: Float,
        size: Float,
        paint: Paint,
    ) {
        // The length is floored, so a zero direction does not divide by zero. Normalising keeps
        // the head length equal to size whatever the direction's length.
        val len = hypot(dirX, dirY).coerceAtLeast(1e-4f)
        // (ux, uy) points back from the tip along the shaft and is size long.
        val ux = -dirX / len * size
        val uy = -dirY / len * size
        val path = Path().apply {
            // Rotating (ux, uy) by +26° and −26° gives the two barb ends. The path goes barb, tip,
            // barb as one open stroke.
            moveTo(tipX + ux * HEAD_COS - uy * HEAD_SIN, tipY + uy * HEAD_COS + ux * HEAD_SIN)
            lineTo(tipX, tipY)
            lineTo(tipX + ux * HEAD_COS + uy * HEAD_SIN, tipY + uy * HEAD_COS - ux * HEAD_SIN)
        }
        canvas.drawPath(path, paint)
    }

    /** A pointed-at-top, rounded-on-one-shoulder leaf filling the (x, y, w, h) box. */
    private fun leafPath(x: Float, y: Float, w: Float, h: Float): Path =
        Path().apply {
            // The leaf starts at the box's bottom-left. One cubic climbs to a point on the right
            // edge 16% down, and the second curves back to the start.
            moveTo(x, y + h)
            cubicTo(
                x + w * 0.06f, y + h * 0.30f,
                x + w * 0.52f, y,
                x + w, y + h * 0.16f,
            )
            cubicTo(
                x + w * 0.94f, y + h * 0.70f,
                x + w * 0.48f, y + h,
                x, y + h,
            )
            // close() seals the outline so the same path can be filled as well as stroked.
            close()
        }

    private companion object {
        /** The type ladder the renderer fits the page title from, largest first. */
        val TITLE_LADDER = listOf(23f, 20f, 17f, 14.5f, 12f)

        /** Footer wordmark. */
        const val WORDMARK = "MUNJA TEACHER NOTES"

        /** Horizontal distance of a figure leader's bend from the art edge. */
        const val LEADER_BEND = 7f

        /** Gap between a figure label's edge and the start of its leader. */
        const val LEADER_GAP = 4f

        /** Offset between a flow node and an arrow's drawn tail/tip. */
        const val ARROW_INSET = 5f

        // Head-band geometry.
        const val HEAD_PAD_TOP = 10f
        /**
         * This pad is subtracted from the title budget, so a chosen title ends at least 6pt above
         * the band's bottom.
         */
        const val HEAD_PAD_BOTTOM = 6f
        /**
         * This gap is added below the kicker only when a kicker is drawn.
         */
        const val KICKER_GAP = 2f

        // The footer rule sits 13pt and the footer text baseline 4pt above the bottom margin line.
        const val FOOTER_RULE_UP = 13f
        const val FOOTER_BASELINE_UP = 4f

        // Arrowhead trig: HEAD_COS = cos(26°), HEAD_SIN = sin(26°).
        const val HEAD_COS = 0.8988f
        const val HEAD_SIN = 0.4384f
    }
}
