package com.gardetia.munja.core.notes

/**
 * The pagination engine: lays a [NotePage] onto a single A4 page, stepping the body type
 * down the ladder when it overflows. Every geometry decision (block heights, the flowing
 * column, the justified bottom rail, figure/flow/card internals) lives here.
 *
 * Coordinates are PDF points with the origin at the page top-left and y pointing down.
 * This engine lays out only the content column between [CONTENT_TOP] and [CONTENT_BOTTOM].
 */
object NotePageLayoutEngine {
    const val PAGE_W = 595f   // A4 portrait, points.
    const val PAGE_H = 842f
    const val MARGIN = 36f    // ~12.7 mm.
    const val HEAD_H = 64f    // page header.
    const val HEAD_GAP = 18f
    const val FOOT_H = 20f

    /**
     * 64 + 18 = 82; the header is laid out from the page top, not from inside MARGIN.
     */
    const val CONTENT_TOP = HEAD_H + HEAD_GAP                // 82
    /**
     * 842 - 36 - 20 = 786, the rigid bottom rail that justify pushes the column toward.
     */
    const val CONTENT_BOTTOM = PAGE_H - MARGIN - FOOT_H      // 786
    const val CONTENT_W = PAGE_W - 2 * MARGIN                // 523
    const val CONTENT_H = CONTENT_BOTTOM - CONTENT_TOP       // 704

    const val BLOCK_GAP = 12f         // default vertical gap between blocks.
    const val MAX_BLOCK_GAP = 30f     // ceiling the justifier may open a gap to.

    const val BODY_PT = 11f

    /** The ladder the engine steps down when a page overflows. First fit at a rung is kept. */
    val BODY_LADDER: List<Float> = listOf(11f, 10f, 9.5f)

    /** Lay the page out, stepping the body type down the ladder until it fits. */
    fun layout(page: NotePage, measure: TextMeasure): LaidOutPage {
        var out = flow(page, measure, BODY_LADDER.first())
        var rung = 0
        // The loop stops at the first rung that fits, so a page that fits at 11pt is never shrunk;
        // rung + 1 < size keeps the index inside the ladder.
        while (out.overflow && rung + 1 < BODY_LADDER.size) {
            rung += 1
            out = flow(page, measure, BODY_LADDER[rung])
        }
        // When even the last rung overflows, the page is re-flowed at the smallest rung and
        // returned unjustified with overflow still set; justify only ever sees a page that fits.
        return if (out.overflow) flow(page, measure, BODY_LADDER.last()) else justify(out)
    }

    /** Flow every block top-down at a fixed [bodyPt], flagging overflow past the content bottom. */
    private fun flow(page: NotePage, measure: TextMeasure, bodyPt: Float): LaidOutPage {
        val scale = NoteTypeScale.of(bodyPt)
        val items = ArrayList<PlacedBlock>(page.blocks.size)
        var y = CONTENT_TOP
        page.blocks.forEachIndexed { index, block ->
            if (index > 0) y += BLOCK_GAP
            val h = heightOf(block, CONTENT_W, scale, measure)
            items += PlacedBlock(block, MARGIN, y, CONTENT_W, h)
            y += h
        }
        // EPS absorbs float rounding so a column that lands exactly on CONTENT_BOTTOM is not
        // flagged as overflowing.
        return LaidOutPage(items, overflow = y > CONTENT_BOTTOM + EPS, bodyPt = bodyPt)
    }

    /**
     * Justify the flowing column to a rigid bottom rail: distribute the leftover space
     * across the gaps (so the last block moves toward the content bottom) up to
     * [MAX_BLOCK_GAP]. The first block stays put. Single-block pages, already-overflowing
     * pages, and pages with no slack are returned unchanged.
     */
    private fun justify(laid: LaidOutPage): LaidOutPage {
        if (laid.overflow || laid.items.size < 2) return laid
        // The lowest bottom of any item is used, not the last item's, so slack is measured from
        // the deepest block.
        val bottom = laid.items.maxOf { it.bottom }
        val slack = CONTENT_BOTTOM - bottom
        if (slack <= EPS) return laid
        // Each gap may grow by at most MAX_BLOCK_GAP - BLOCK_GAP (18pt), so with little content
        // the last block stops short of the rail instead of spreading the gaps wider.
        val per = (slack / (laid.items.size - 1)).coerceAtMost(MAX_BLOCK_GAP - BLOCK_GAP)
        if (per <= EPS) return laid
        // Gap i opens by per, so block i moves down per * i; the cap at slack keeps the last block
        // from passing CONTENT_BOTTOM. Example: three blocks, slack 20 gives per 10, so the shifts
        // are 0, 10 and 20.
        val shifted = laid.items.mapIndexed { i, p -> if (i == 0) p else p.copy(y = p.y + (per * i).coerceAtMost(slack)) }
        return laid.copy(items = shifted)
    }

    private fun heightOf(block: NoteBlock, w: Float, s: NoteTypeScale, m: TextMeasure): Float = when (block) {
        is NoteBlock.KeyIdea -> keyIdeaHeight(block, w, s, m)
        is NoteBlock.Paragraph -> textH(block.text, NoteFont.Body, s.body, w, m)
        is NoteBlock.LabelledFigure -> figureGeometry(block, 0f, 0f, w, s, m).let {
            // The caption gap is counted only when a caption is present, matching the captionY
            // that figureGeometry reports.
            it.cardH + (if (it.captionH > 0f) FIG_CAPTION_GAP + it.captionH else 0f)
        }
        is NoteBlock.ProcessFlow -> flowGeometry(block, 0f, 0f, w, s, m).cardH
        is NoteBlock.EquationBand -> maxOf(
            EQ_MIN_H,
            textH(block.text, NoteFont.Mono, s.equation, w - 2 * EQ_PAD_H, m) + 2 * EQ_PAD_V,
        )
        is NoteBlock.ComparisonCards -> cardGeometry(block, 0f, 0f, w, s, m).maxOfOrNull { it.h } ?: 0f
        is NoteBlock.Callout -> calloutHeight(block, w, s, m)
        is NoteBlock.RecapTicks -> ticksHeight(block, w, s, m)
        is NoteBlock.Questions -> questionsHeight(block, w, s, m)
    }

    private fun keyIdeaHeight(b: NoteBlock.KeyIdea, w: Float, s: NoteTypeScale, m: TextMeasure): Float {
        val cw = w - 2 * KEY_PAD
        var h = 2 * KEY_PAD
        h += textH(b.title, NoteFont.Title, s.keyIdeaTitle, cw, m)
        h += KEY_TITLE_GAP
        // Blank lines are dropped before indexing, so they add neither height nor a gap.
        b.lines.filter { it.isNotBlank() }.forEachIndexed { i, line ->
            if (i > 0) h += KEY_LINE_GAP
            h += textH(line, NoteFont.BodyBold, s.keyIdeaLine, cw, m)
        }
        return h
    }

    private fun calloutHeight(b: NoteBlock.Callout, w: Float, s: NoteTypeScale, m: TextMeasure): Float {
        val cw = w - 2 * CALLOUT_PAD
        // The 4pt is a fixed allowance on top of the padding; CALLOUT_TITLE_GAP is not part of the
        // height.
        var h = 4f
        h += textH(b.title, NoteFont.Title, s.calloutTitle, cw, m) + 2 * CALLOUT_PAD
        h += textH(b.text, NoteFont.Body, s.calloutText, cw, m)
        return h
    }

    private fun ticksHeight(b: NoteBlock.RecapTicks, w: Float, s: NoteTypeScale, m: TextMeasure): Float {
        var h = 0f
        tickRows(b, w, s, m).forEachIndexed { i, rowH ->
            if (i > 0) h += TICK_ROW_GAP
            h += rowH
        }
        return h
    }

    /** Per-tick row heights shared by measurement and paint. */
    fun tickRows(block: NoteBlock.RecapTicks, w: Float, s: NoteTypeScale, m: TextMeasure): List<Float> {
        val textW = w - 2 * TICK_PAD - TICK_DISC - TICK_GAP
        return block.items.filter { it.isNotBlank() }.map { item ->
            val tH = textH(item, NoteFont.Body, s.tick, textW, m)
            // A row is never shorter than the tick disc plus its padding (33pt), even when its
            // text is a single short line.
            maxOf(TICK_DISC + 2 * TICK_PAD, tH + 2 * TICK_PAD)
        }
    }

    private fun questionsHeight(b: NoteBlock.Questions, w: Float, s: NoteTypeScale, m: TextMeasure): Float {
        var h = 2 * Q_PAD + textH(b.title, NoteFont.Title, s.sectionTitle, w - 2 * Q_PAD, m)
        h += Q_TITLE_GAP
        questionRows(b, w, s, m).forEachIndexed { i, rowH ->
            if (i > 0) h += Q_ITEM_GAP
            h += rowH
        }
        return h
    }

    /** Per-question row heights shared by measurement and paint. */
    fun questionRows(block: NoteBlock.Questions, w: Float, s: NoteTypeScale, m: TextMeasure): List<Float> {
        val textW = w - 2 * Q_PAD - Q_NUM_W
        // Blank questions are skipped here as well as in the height sum, so measurement and paint
        // see the same rows.
        return block.items.filter { it.isNotBlank() }.map { q ->
            textH(q, NoteFont.Body, s.question, textW, m)
        }
    }

    /**
     * Resolve every absolute rect of a labelled figure rooted at ([x], [y]): label columns
     * flank the art so a label box never sits over it. Shared by measurement and paint.
     */
    fun figureGeometry(
        block: NoteBlock.LabelledFigure, x: Float, y: Float, w: Float,
        s: NoteTypeScale, m: TextMeasure,
    ): FigureGeometry {
        // Top labels share the left column and bottom labels the right; the side only changes the
        // anchor point in placeLabels, not which column the box is placed in.
        val left = block.labels.filter { it.side == LabelSide.Left || it.side == LabelSide.Top }
        val right = block.labels.filter { it.side == LabelSide.Right || it.side == LabelSide.Bottom }
        val leftH = left.map { labelH(s, m, it) }
        val rightH = right.map { labelH(s, m, it) }
        val artH = figureArtHeight(block.figure)
        val bandH = maxOf(artH, columnH(leftH), columnH(rightH))
        val cardH = bandH + 2 * FIG_PAD
        val bandTop = y + FIG_PAD
        val leftW = if (left.isEmpty()) 0f else FIG_LABEL_W + FIG_LABEL_GAP
        val rightW = if (right.isEmpty()) 0f else FIG_LABEL_W + FIG_LABEL_GAP
        // The art keeps at least 40pt of width even when the label columns use up more than the
        // card width; the boxes may then overlap.
        val artW = (w - 2 * FIG_PAD - leftW - rightW).coerceAtLeast(40f)
        val artX = x + FIG_PAD + leftW
        // cardH - 2 * FIG_PAD is bandH, so the art is centred in a band that may be taller than
        // the art when a label column is taller.
        val artY = bandTop + (cardH - 2 * FIG_PAD - artH) / 2f
        val out = ArrayList<FigureLabelBox>(block.labels.size)
        placeLabels(out, left, leftH, true, x + FIG_PAD, bandTop, bandH, artX, artY, artH, artW)
        placeLabels(out, right, rightH, false, x + w - FIG_PAD - FIG_LABEL_W, bandTop, bandH, artX, artY, artH, artW)
        val caption = block.caption?.takeIf { it.isNotBlank() }
        val captionH = caption?.let { textH(it, NoteFont.Body, s.caption, w, m) } ?: 0f
        val captionY = y + cardH + FIG_CAPTION_GAP
        return FigureGeometry(x, y, w, cardH, artX, artY, artW, artH, out, caption, captionY, captionH)
    }

    private fun labelH(s: NoteTypeScale, m: TextMeasure, label: FigureLabel): Float {
        val tH = textH(label.text, NoteFont.BodyBold, s.label, FIG_LABEL_W, m)
        val dH = label.detail?.takeIf { it.isNotBlank() }
            ?.let { textH(it, NoteFont.Body, s.labelDetail, FIG_LABEL_W, m) + FIG_LABEL_DETAIL_GAP } ?: 0f
        return tH + dH
    }

    private fun columnH(heights: List<Float>): Float =
        if (heights.isEmpty()) 0f else heights.sum() + FIG_LABEL_V_GAP * (heights.size - 1)

    private fun placeLabels(
        out: ArrayList<FigureLabelBox>, labels: List<FigureLabel>, heights: List<Float>,
        isLeftCol: Boolean, bx: Float, bandTop: Float, bandH: Float,
        artX: Float, artY: Float, artH: Float, artW: Float,
    ) {
        if (labels.isEmpty()) return
        // The label column is centred vertically in the band. Left/right labels anchor at
        // their row's centre clamped into the art; top/bottom labels anchor at fixed points.
        var rowY = bandTop + (bandH - columnH(heights)) / 2f
        labels.forEachIndexed { i, label ->
            val rowH = heights[i]
            // The anchor follows the row's centre but is clamped into the art's vertical span, so
            // a leader line never points above or below the art.
            val anchorY = (rowY + rowH / 2f).coerceIn(artY, artY + artH)
            val anchor: Pair<Float, Float> = when (label.side) {
                LabelSide.Left -> artX + artW * 0.14f to anchorY
                LabelSide.Right -> artX + artW * 0.86f to anchorY
                LabelSide.Top -> artX + artW * 0.38f to artY + artH * 0.16f
                LabelSide.Bottom -> artX + artW * 0.54f to artY + artH * 0.86f
            }
            out += FigureLabelBox(label, bx, rowY, FIG_LABEL_W, rowH, anchor.first, anchor.second, isLeftCol)
            // Rows stack with FIG_LABEL_V_GAP between them, the same sum columnH uses, so the
            // centred column exactly fills the height it was sized for.
            rowY += rowH + FIG_LABEL_V_GAP
        }
    }

    /**
     * Resolve every absolute rect of a process-flow band rooted at ([x], [y]): equal node
     * boxes with arrow slots between them and a note line below, measured at this level's
     * [s]. Shared by measurement and paint so they cannot drift.
     */
    fun flowGeometry(
        block: NoteBlock.ProcessFlow, x: Float, y: Float, w: Float,
        s: NoteTypeScale, m: TextMeasure,
    ): FlowGeometry {
        val nodes = block.nodes.filter { it.isNotBlank() }
        // With no non-blank nodes the count is held at 1 so the division below cannot be by zero;
        // the card is then sized for the minimum node height with no boxes.
        val count = nodes.size.coerceAtLeast(1)
        val innerW = w - 2 * FLOW_PAD
        // Example: w 523 gives innerW 499; four nodes give (499 - 3 * 26) / 4 = 105.25pt each. The
        // 26pt floor can push the row wider than w when there are many nodes.
        val nodeW = ((innerW - FLOW_ARROW_W * (count - 1)) / count).coerceAtLeast(26f)
        val textW = (nodeW - 2 * FLOW_NODE_PAD_H).coerceAtLeast(12f)
        var nodeH = FLOW_NODE_MIN_H
        nodes.forEach { n ->
            nodeH = maxOf(nodeH, textH(n, NoteFont.BodyBold, s.node, textW, m) + 2 * FLOW_NODE_PAD_V)
        }
        val nodeY = y + FLOW_PAD
        val outNodes = nodes.mapIndexed { i, text ->
            FlowNodeBox(text, x + FLOW_PAD + i * (nodeW + FLOW_ARROW_W), nodeY, nodeW, nodeH)
        }
        val note = block.note?.takeIf { it.isNotBlank() }
        val noteH = note?.let { textH(it, NoteFont.Body, s.caption, innerW, m) } ?: 0f
        val noteY = nodeY + nodeH + FLOW_NOTE_GAP
        // Padding sits above the nodes and below the whole card; the note gap is added only when
        // there is a note.
        val cardH = nodeH + FLOW_PAD + (if (noteH > 0f) FLOW_NOTE_GAP + noteH else 0f) + FLOW_PAD
        return FlowGeometry(x, y, w, cardH, outNodes, note, noteY, noteH)
    }

    /**
     * Resolve every absolute rect of a comparison-card band rooted at ([x], [y]): equal
     * columns, each tall enough for its motif strip, title, and wrapped lines (cards in a
     * band share the tallest height). Shared by measurement and paint.
     */
    fun cardGeometry(
        block: NoteBlock.ComparisonCards, x: Float, y: Float, w: Float,
        s: NoteTypeScale, m: TextMeasure,
    ): List<CardBox> {
        val cards = block.cards
        if (cards.isEmpty()) return emptyList()
        val num = cards.size
        // Example: three cards at w 523 give (523 - 24) / 3 = 166.33pt per card.
        val cardW = (w - (num - 1) * CARD_GAP) / num
        val columnW = (cardW - 2 * CARD_PAD).coerceAtLeast(20f)
        val heights = cards.map { card ->
            // Padding + motif strip and its gap, then title, title gap and the text lines.
            var h = textH(card.title, NoteFont.Title, s.cardTitle, columnW, m) +
                (2 * CARD_PAD + CARD_MOTIF + CARD_MOTIF_GAP) + CARD_TITLE_GAP
            card.lines.filter { it.isNotBlank() }.forEachIndexed { lineIndex, line ->
                if (lineIndex > 0) h += CARD_LINE_GAP
                h += textH(line, NoteFont.Body, s.cardLine, columnW, m)
            }
            h
        }
        // Every card takes the tallest card's height so the tops and bottoms of a band line up.
        val cardH = heights.maxOrNull() ?: 0f
        return cards.mapIndexed { i, card ->
            CardBox(card, x + i * (cardW + CARD_GAP), y, cardW, cardH)
        }
    }

    /** Float tolerance for the overflow and slack checks. */
    private const val EPS = 0.01f

    /** Art-box height the geometry packs labels around. */
    fun figureArtHeight(shape: FigureShape): Float = when (shape) {
        FigureShape.ProcessArrows -> 150f
        FigureShape.ContainerBox -> 210f
        FigureShape.Cycle -> 230f
        FigureShape.OrganicBlob -> 220f
    }

    private fun textH(text: String, font: NoteFont, sizePt: Float, w: Float, m: TextMeasure): Float =
        if (text.isBlank() || w <= 0f) 0f else m.measure(text, font, sizePt, w).heightPt

    // ── Layout constants (PDF points). ──
    const val KEY_PAD = 13f
    const val KEY_TITLE_GAP = 5f
    const val KEY_LINE_GAP = 4f

    const val Q_PAD = 14f
    const val Q_TITLE_GAP = 8f
    const val Q_ITEM_GAP = 6f
    const val Q_NUM_W = 20f

    const val TICK_PAD = 8f
    const val TICK_DISC = 17f
    const val TICK_GAP = 9f
    const val TICK_ROW_GAP = 6f

    const val EQ_PAD_H = 24f
    const val EQ_PAD_V = 14f
    const val EQ_MIN_H = 46f

    const val FIG_PAD = 12f
    const val FIG_LABEL_W = 128f
    const val FIG_LABEL_GAP = 18f
    const val FIG_LABEL_V_GAP = 10f
    const val FIG_LABEL_DETAIL_GAP = 2f
    const val FIG_CAPTION_GAP = 6f
    const val CARD_PAD = 12f
    const val CARD_GAP = 12f
    const val CARD_TITLE_GAP = 5f
    const val CARD_LINE_GAP = 3f
    const val CARD_MOTIF = 96f
    const val CARD_MOTIF_GAP = 8f
    const val FLOW_PAD = 12f
    const val FLOW_ARROW_W = 26f
    const val FLOW_NODE_MIN_H = 40f
    const val FLOW_NODE_PAD_H = 10f
    const val FLOW_NODE_PAD_V = 9f
    const val FLOW_NOTE_GAP = 8f
    const val CALLOUT_PAD = 12f
    const val CALLOUT_TITLE_GAP = 4f
    const val PAGE_TITLE_PT = 23f
    const val KICKER_PT = 9f
    const val FOOTER_PT = 7.5f
}
