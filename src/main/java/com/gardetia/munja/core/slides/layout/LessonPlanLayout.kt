/*
 * Lays out the facilitator plan as a list of pages. It runs one flow pass for each back body size
 * and keeps the first pass that fits on a single page. Each pass puts the thumbnail grid and the
 * clock on page one. It then stacks back cards down the left column and then the right, starting
 * below the clock on page one and at the content top on every later page. One index into the slide
 * list is shared across columns and pages, so each back is placed once and in slide order. Heights
 * come from backHeight before placement, so backHeight must match what backAt draws.
 */
package com.gardetia.munja.core.slides.layout

import com.gardetia.munja.core.notes.NoteFont
import com.gardetia.munja.core.notes.TextMeasure
import com.gardetia.munja.core.slides.Slide

/**
 * The facilitator plan: thumbnail grid, one timing clock with the
 * planned-minutes readout beneath it, and Ask/Do/Watch-for backs that flow
 * two-up across as many pages as the deck needs. The back body text steps
 * down the [BACK_BODY_LADDER] until the plan fits one page.
 */
object LessonPlanLayout {
    /**
     * Thumbnails fill rows of five, left to right.
     */
    const val THUMB_COLS = 5
    const val THUMB_GAP = 8f
    const val THUMB_ROW_GAP = 8f
    const val THUMB_FOOT_H = 14f

    /** The thumbnail width: the content width shared by the columns and their gaps. */
    fun thumbWidth() = (PaperGeometry.CONTENT_W - (THUMB_COLS - 1) * THUMB_GAP) / THUMB_COLS
    /**
     * Keeps the slide's aspect ratio; with the 523pt content width the thumbnail is (523 - 32) / 5
     * = 98.2pt wide.
     */
    fun thumbHeight() = thumbWidth() * SlideLayoutEngine.SLIDE_H / SlideLayoutEngine.SLIDE_W
    /**
     * Factor for drawing a full-size slide into a thumbnail.
     */
    fun thumbScale() = thumbWidth() / SlideLayoutEngine.SLIDE_W

    const val CLOCK_BAR_H = 12f
    const val CLOCK_MARK_PT = 6.5f
    const val CLOCK_READOUT_PT = 8.5f
    const val CLOCK_MARK_GAP = 4f
    const val CLOCK_GAP = 14f
    const val STORY_GAP = 14f

    const val BACK_COLS = 2
    const val BACK_COL_GAP = 14f
    /**
     * With the 523pt content width each back column is (523 - 14) / 2 = 254.5pt wide.
     */
    fun backColumnWidth() = (PaperGeometry.CONTENT_W - BACK_COL_GAP) / BACK_COLS
    const val BACK_HEADER_PT = 8f
    const val BACK_LABEL_PT = 6f
    const val BACK_PAD = 5f
    const val BACK_TAG_W = 30f
    const val BACK_TAG_GAP = 4f
    const val BACK_HEADER_GAP = 3.5f
    const val BACK_ROW_GAP = 2.5f
    const val BACK_GAP = 6f

    /** Back body sizes tried in turn until the plan fits one page. */
    val BACK_BODY_LADDER = listOf(7.5f, 7f, 6.5f, 6f)

    /**
     * An empty deck yields no pages at all, not a blank page.
     */
    fun layout(
        slides: List<Slide>,
        durationMinutes: Int,
        spareSeconds: Int,
        measure: TextMeasure,
    ): List<PlanPage> {
        if (slides.isEmpty()) return emptyList()
        for (bodyPt in BACK_BODY_LADDER) {
            val pages = flow(slides, durationMinutes, spareSeconds, measure, bodyPt)
            // Larger sizes are tried first, so the first one-page result keeps the largest
            // readable text.
            if (pages.size <= 1) return pages
        }
        // No size fits one page, so the plan spreads over several pages at the smallest size.
        return flow(slides, durationMinutes, spareSeconds, measure, BACK_BODY_LADDER.last())
    }

    /** One layout pass at a given back body size. */
    private fun flow(
        slides: List<Slide>,
        durationMinutes: Int,
        spareSeconds: Int,
        measure: TextMeasure,
        backBodyPt: Float,
    ): List<PlanPage> {
        // Row-major placement: slide index 7 lands in column 2 of row 1.
        val thumbs = slides.mapIndexed { i, slide ->
            val n = i + 1
            val col = i % THUMB_COLS
            val row = i / THUMB_COLS
            val x = PaperGeometry.MARGIN + col * (thumbWidth() + THUMB_GAP)
            val y = PaperGeometry.CONTENT_TOP + row * (thumbHeight() + THUMB_FOOT_H + THUMB_ROW_GAP)
            PlanThumb(
                slide,
                n,
                SlideRect("plan/thumb-$n", x, y, thumbWidth(), thumbHeight()),
                SlideRect("plan/thumb-foot-$n", x, y + thumbHeight(), thumbWidth(), THUMB_FOOT_H),
            )
        }
        // Ceiling division: 6 slides need 2 rows and 5 slides need 1.
        val gridRows = (slides.size + THUMB_COLS - 1) / THUMB_COLS
        // Row gaps come only between rows, hence gridRows - 1; the clock sits CLOCK_GAP below the
        // last thumbnail foot.
        val clock = clockAt(
            y = PaperGeometry.CONTENT_TOP +
                gridRows * (thumbHeight() + THUMB_FOOT_H) +
                (gridRows - 1) * THUMB_ROW_GAP + CLOCK_GAP,
            slides = slides,
            durationMinutes = durationMinutes,
            spareSeconds = spareSeconds,
            measure = measure,
        )
        // 9.099999f is the line height of the clock's label row.
        var backTop = clock.bar.y + CLOCK_BAR_H + CLOCK_MARK_GAP +
            9.099999f + STORY_GAP

        // Heights are measured once per pass at this body size and drive every break decision
        // below.
        val heights = slides.map { backHeight(it, measure, backBodyPt) }
        val pages = mutableListOf<PlanPage>()
        var i = 0
        var pageIdx = 0
        // Each loop is one page; the inner for fills column 0 and then column 1, sharing i.
        while (i < slides.size) {
            val backs = mutableListOf<PlanBack>()
            for (col in 0 until BACK_COLS) {
                val x = PaperGeometry.MARGIN + col * (backColumnWidth() + BACK_COL_GAP)
                var y = backTop
                while (i < slides.size) {
                    val h = heights[i]
                    // Only true for a column that starts at the content top, which never happens
                    // on page one because its backs start below the clock.
                    val continuationTop = y <= PaperGeometry.CONTENT_TOP + PaperGeometry.EPS
                    // A back that overflows is deferred, unless this is an empty continuation
                    // page; there an oversized back is placed anyway so the flow always advances.
                    if (y + h > PaperGeometry.CONTENT_BOTTOM + PaperGeometry.EPS &&
                        !(continuationTop && backs.isEmpty())
                    ) {
                        break
                    }
                    backs += backAt(slides[i], i + 1, x, y, measure, backBodyPt)
                    i += 1
                    // The next back starts BACK_GAP below this one.
                    y += h + BACK_GAP
                }
            }
            // Only page 0 carries the thumbnails and the clock.
            pages += PlanPage(
                pageIdx,
                if (pageIdx == 0) thumbs else emptyList(),
                if (pageIdx == 0) clock else null,
                backs,
                backBodyPt,
            )
            pageIdx += 1
            // A continuation page that took no backs stops the loop, so a stalled flow cannot spin
            // forever; page one may take none and pass its backs on.
            if (backs.isEmpty() && pageIdx > 1) break
            // Later pages start their backs at the content top.
            backTop = PaperGeometry.CONTENT_TOP
        }
        return pages
    }

    fun clockAt(
        y: Float,
        slides: List<Slide>,
        durationMinutes: Int,
        spareSeconds: Int,
        measure: TextMeasure,
    ): PlanClock {
        // The timeline is the larger of planned plus spare and the set duration, at least 1 second
        // to keep the divisions below defined; for example, 2400s planned, 300s spare and 40
        // minutes give max(2700, 2400) = 2700.
        val plannedSeconds = slides.sumOf { it.seconds }
        val spare = spareSeconds.coerceAtLeast(0)
        val total = maxOf(plannedSeconds + spare, durationMinutes * 60).coerceAtLeast(1)
        val bar = SlideRect(
            "plan/clock",
            PaperGeometry.MARGIN,
            y,
            PaperGeometry.CONTENT_W,
            CLOCK_BAR_H,
        )
        var cursor = bar.x
        var elapsed = 0
        // Each width is proportional to the slide's seconds (300s of 2700 gives 523 * 300 / 2700 ≈
        // 58.1pt), never under MIN_SEGMENT, and clamped to what is left of the bar, so late
        // segments can shrink to zero width.
        val segments = slides.mapIndexed { i, slide ->
            val width = maxOf(MIN_SEGMENT, slide.seconds * PaperGeometry.CONTENT_W / total)
                .coerceAtMost((bar.right - cursor).coerceAtLeast(0f))
            val segment = ClockSegment(slide, i + 1, cursor, width)
            cursor += width
            segment
        }
        // The leftover bar, including any time by which the duration exceeds planned plus spare,
        // is drawn as spare only when spare is positive and a visible width remains.
        val spareRect = if (spare > 0 && bar.right - cursor > PaperGeometry.EPS) {
            SlideRect("plan/clock-spare", cursor, y, bar.right - cursor, CLOCK_BAR_H)
        } else null
        // A mark at the start of each slide, labelled with the elapsed minutes;
        // past twelve slides only every second slide gets one.
        val stride = markStride(slides.size)
        // Each label shows the minutes elapsed before slide i; elapsed grows for every slide,
        // including those whose mark the stride drops.
        val marks = slides.mapIndexedNotNull { i, slide ->
            (ClockMark("${PaperGeometry.minutesOf(elapsed)}", segments[i].x)
                .takeIf { i % stride == 0 })
                .also { elapsed += slide.seconds }
        }
        var readout = "${PaperGeometry.minutesOf(plannedSeconds)} min planned" +
            " · ${PaperGeometry.minutesOf(spare)} min spare · settling time included"
        // The readout's height is measured at the full bar width, and its top is set so its bottom
        // lines up with the bottom of the label row.
        val readoutH = PaperGeometry.textH(readout, NoteFont.Title, CLOCK_READOUT_PT, bar.w, measure)
        return PlanClock(
            bar = bar,
            segments = segments,
            spare = spareRect,
            marks = marks,
            readout = SlideRect(
                "plan/clock-readout",
                bar.x,
                bar.y + CLOCK_BAR_H + CLOCK_MARK_GAP + 9.099999f - readoutH,
                bar.w,
                readoutH,
            ),
            readoutText = readout,
        )
    }

    /** The drawn move rows for one slide — empties omitted, `ask` first. */
    fun movesOf(slide: Slide): List<Pair<String, String>> = listOf(
        "ASK" to slide.back.ask,
        "DO" to slide.back.doLine,
        "WATCH FOR" to slide.back.watchFor,
    ).filter { it.second.isNotBlank() }

    /**
     * Totals the header, two pads, the header gap, and each move row with gaps between rows, each
     * row at least 8.4pt; this is the same sum backAt builds from its cursor.
     */
    fun backHeight(slide: Slide, measure: TextMeasure, backBodyPt: Float = BACK_BODY_LADDER.first()): Float {
        var height = PaperGeometry.textH(
            backHeader(slide), NoteFont.Title, BACK_HEADER_PT, backColumnWidth() - 2 * BACK_PAD, measure,
        ) + 2 * BACK_PAD + BACK_HEADER_GAP
        val bodyW = backColumnWidth() - 2 * BACK_PAD - BACK_TAG_W - BACK_TAG_GAP
        // A slide with no non-blank moves has only its header height.
        movesOf(slide).forEachIndexed { i, (_, body) ->
            if (i > 0) height += BACK_ROW_GAP
            height += maxOf(
                8.4f,
                PaperGeometry.textH(body, NoteFont.Body, backBodyPt, bodyW, measure),
            )
        }
        return height
    }

    /** Header line of a slide's back: card number, minutes and title. */
    fun backHeader(slide: Slide) =
        "Card ${slide.index + 1} · ${PaperGeometry.minutesOf(slide.seconds)} min · ${slide.title}"

    /**
     * Walks a cursor down from y + BACK_PAD, placing the header and then one row per move.
     */
    private fun backAt(
        slide: Slide,
        number: Int,
        x: Float,
        y: Float,
        measure: TextMeasure,
        backBodyPt: Float,
    ): PlanBack {
        val w = backColumnWidth()
        val innerW = w - 2 * BACK_PAD
        val bodyW = innerW - BACK_TAG_W - BACK_TAG_GAP
        val innerX = x + BACK_PAD
        var cursor = y + BACK_PAD
        val headerH = PaperGeometry.textH(backHeader(slide), NoteFont.Title, BACK_HEADER_PT, innerW, measure)
        val header = SlideRect("plan/back-header-$number", innerX, cursor, innerW, headerH)
        cursor += headerH + BACK_HEADER_GAP
        // Tag and body share the row's top and height, so a long body stretches its tag box too.
        val rows = movesOf(slide).mapIndexed { i, (label, body) ->
            if (i > 0) cursor += BACK_ROW_GAP
            val lineH = maxOf(8.4f, PaperGeometry.textH(body, NoteFont.Body, backBodyPt, bodyW, measure))
            PlanBackRow(
                label,
                body,
                SlideRect("plan/back-tag-$number-$i", innerX, cursor, BACK_TAG_W, lineH),
                SlideRect("plan/back-body-$number-$i", innerX + BACK_TAG_W + BACK_TAG_GAP, cursor, bodyW, lineH),
            ).also { cursor += lineH }
        }
        // The box height is the cursor's final drop from y plus the bottom pad.
        return PlanBack(
            slide,
            number,
            SlideRect("plan/back-$number", x, y, w, cursor + BACK_PAD - y),
            header,
            rows,
        )
    }

    /** Past twelve slides only every second slide gets a clock mark. */
    private fun markStride(count: Int) = if (count <= 12) 1 else 2

    /**
     * Keeps a very short slide visible on the clock bar.
     */
    private const val MIN_SEGMENT = 4f
}
