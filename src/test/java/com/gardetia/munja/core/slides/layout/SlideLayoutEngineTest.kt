/*
 * Checks how SlideLayoutEngine places one slide's content, measured with FakeMeasure: body type
 * stepping down until it fits, where content is anchored, the title hero being dropped, figure
 * label columns, chip, recap and work-out grids, and LessonPlanLayout paging the backs. The
 * helpers fix every slide field except the block, so each case varies only what the block holds.
 */
package com.gardetia.munja.core.slides.layout

import com.gardetia.munja.core.notes.FakeMeasure
import com.gardetia.munja.core.notes.FigureLabel
import com.gardetia.munja.core.notes.FigureShape
import com.gardetia.munja.core.notes.LabelSide
import com.gardetia.munja.core.slides.Slide
import com.gardetia.munja.core.slides.SlideAct
import com.gardetia.munja.core.slides.SlideBack
import com.gardetia.munja.core.slides.SlideBlock
import com.gardetia.munja.core.slides.SlideBlockType
import com.gardetia.munja.core.slides.WorkOutItem
import com.gardetia.munja.core.slides.layout.SlideLayoutEngine.CONTENT_H
import com.gardetia.munja.core.slides.layout.SlideLayoutEngine.CONTENT_TOP
import com.gardetia.munja.core.slides.layout.SlideLayoutEngine.CONTENT_W
import com.gardetia.munja.core.slides.layout.SlideLayoutEngine.CONTENT_X
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SlideLayoutEngineTest {
    /**
     * The type stays AskTheClass even when the block is a title card or figure, so any difference
     * in layout comes from the block.
     */
    private fun slide(block: SlideBlock?) =
        Slide(0, SlideAct.Teach, SlideBlockType.AskTheClass, "Light", 120, back = SlideBack("Ask", "Do", "Watch"), block = block)
    private fun lay(block: SlideBlock?) = SlideLayoutEngine.layout(slide(block), FakeMeasure)
    /**
     * The question is chars copies of one letter, so its length is the only thing that moves the
     * chosen body size.
     */
    private fun ask(chars: Int) = lay(SlideBlock.AskTheClass("q".repeat(chars)))

    @Test fun typeStepsDownUntilTheSlideFitsAndOverflowAnchorsToTheTop() {
        // Twenty characters fit at 30pt, the largest size these cases reach.
        assertEquals(30f, ask(20).bodyPt)
        // Too tall at 30pt, fits at 27pt, and a centring block sits in the middle of the band.
        val stepped = ask(240)
        assertEquals(27f to false, stepped.bodyPt to stepped.overflow)
        // Centring splits the leftover band height evenly above and below: with a band of 400 and
        // content of 300, contentY is CONTENT_TOP + 50.
        assertEquals(CONTENT_TOP + (CONTENT_H - stepped.contentH) / 2f, stepped.contentY, 0.01f)
        val over = ask(3000)
        // At 3000 characters even 21pt leaves the overflow flag set, and that is the size the
        // step-down ends on.
        assertEquals(21f to true, over.bodyPt to over.overflow)
        // Overflowing content starts at the band's top instead of being centred, since centring
        // would move it above the band.
        assertEquals(CONTENT_TOP, over.contentY)
        // A figure fills the band; a slide with no block is the act bar alone.
        val figure = lay(SlideBlock.LabelledFigure(FigureShape.Cycle, labels = emptyList()))
        assertEquals(CONTENT_TOP to CONTENT_H, figure.contentY to figure.contentH)
        val bare = lay(null)
        // With no block, allBoxes returns exactly one box, equal to actBar().
        assertEquals(listOf(SlideLayoutEngine.actBar()), SlideLayoutEngine.allBoxes(bare, FakeMeasure))
    }

    @Test fun aLongTitleShedsItsHeroBeforeOverflowing() {
        val short = SlideBlock.TitleCard("Light")
        val laid = lay(short)
        val g = SlideLayoutEngine.titleGeometry(short, laid, FakeMeasure)
        val hero = g.hero!!
        // The hero's right edge sits on the band's right edge, and the heading ends at or before
        // the hero's left edge, so the two never overlap.
        assertEquals(CONTENT_X + CONTENT_W, hero.right)
        assertTrue(g.heading.right <= hero.x)

        val long = SlideBlock.TitleCard("t".repeat(300))
        val wide = lay(long)
        // A 300-character title sets wide without setting overflow, so dropping the hero is tried
        // before giving up on fitting.
        assertTrue(wide.wide)
        assertFalse(wide.overflow)
        val wg = SlideLayoutEngine.titleGeometry(long, wide, FakeMeasure)
        assertNull(wg.hero)
        // Once the hero is gone, the heading takes the whole band width.
        assertEquals(CONTENT_W, wg.heading.w)
    }

    @Test fun figureLabelsFlankTheArtInRevealOrder() {
        val block = SlideBlock.LabelledFigure(FigureShape.ContainerBox, "A cell", listOf(
            FigureLabel("wall", side = LabelSide.Right), FigureLabel("nucleus", "holds DNA", LabelSide.Left),
            FigureLabel("vacuole", side = LabelSide.Top), FigureLabel("membrane", side = LabelSide.Bottom),
        ))
        val g = SlideLayoutEngine.figureGeometry(block, lay(block), FakeMeasure)
        // Reveal order follows the list order, whatever side each label asks for.
        assertEquals(listOf(0, 1, 2, 3), g.labels.map { it.revealIndex })
        // Right and Bottom land in the right column, Left and Top in the left one, so top and
        // bottom labels are also placed in a column beside the art.
        assertEquals(listOf(false, true, true, false), g.labels.map { it.leftColumn })
        g.labels.forEach {
            // Labels on the left end at or before the art's left edge; labels on the right start
            // at or past its right edge.
            if (it.leftColumn) assertTrue(it.x + it.w <= g.art.x) else assertTrue(it.x >= g.art.right)
            // Each label's anchor point lies inside the art's box, whichever column the label sits
            // in.
            assertTrue(it.anchorX in g.art.x..g.art.right && it.anchorY in g.art.y..g.art.bottom)
        }
        val (a, b) = g.labels.filter { it.leftColumn }
        // The two left-column labels stack in list order with no overlap: the second starts at or
        // below the first one's bottom.
        assertTrue(b.y >= a.y + a.h)
    }

    @Test fun chipsRecapAndWorkOutKeepTheirGrids() {
        // Six entries go in, one of them blank and one a seventh-to-tenth-character outlier, and
        // only four chips come out.
        val activity = SlideBlock.ActivityCard("Measure the shadow", List(4) { "m".repeat(10) } + " " + "extra chip", timerSeconds = 300)
        val laidActivity = lay(activity)
        val chips = SlideLayoutEngine.activityGeometry(activity, laidActivity, FakeMeasure).materials
        assertEquals(4, chips.size)
        // The number of distinct chip rows equals chipRows for this block, which here is two.
        assertEquals(SlideLayoutEngine.chipRows(activity, laidActivity.type), chips.map { it.y }.distinct().size)
        assertEquals(2, chips.map { it.y }.distinct().size)
        // Every chip ends within the copy column's width; the 0.01 allows for float rounding.
        chips.forEach { assertTrue(it.x + it.w <= CONTENT_X + SlideLayoutEngine.activityCopyW() + 0.01f) }

        // Seven entries go in, one of them blank, and five ticks come out.
        val recap = SlideBlock.RecapTicks(List(6) { "Tick $it" } + " ", homework = "Read page 4", teaser = "Next: mirrors")
        val r = SlideLayoutEngine.recapGeometry(recap, lay(recap), FakeMeasure)
        assertEquals(5, r.ticks.size)
        // Ticks 0 and 2 share a disc x, and ticks 0 and 1 share a disc y, so ticks fill a
        // two-column grid row by row.
        assertEquals(r.ticks[0].disc.x, r.ticks[2].disc.x)
        assertEquals(r.ticks[0].disc.y, r.ticks[1].disc.y)
        assertTrue(r.ticks[1].disc.x >= r.ticks[0].text.right)
        val home = r.homework!!
        // Homework sits on the band's bottom edge, and the teaser ends TEASER_GAP above the
        // homework's top.
        assertEquals(CONTENT_TOP + CONTENT_H, home.bottom, 0.01f)
        assertEquals(home.y - SlideLayoutEngine.TEASER_GAP, r.teaser!!.bottom, 0.01f)

        // Five items go in: one with a blank prompt and three with empty answers. Only three rows
        // come back, numbered 0 to 2.
        val work = SlideBlock.WorkOut(null, listOf(WorkOutItem("1 + 1", "2"), WorkOutItem(" ", "x")) + List(3) { WorkOutItem("$it + 2", "") })
        val rows = SlideLayoutEngine.workOutGeometry(work, lay(work), FakeMeasure).rows
        assertEquals(listOf(0, 1, 2), rows.map { it.revealIndex })
        // Consecutive rows are spaced so that each answer's top is exactly WORK_ROW_GAP below the
        // previous answer's bottom.
        rows.zipWithNext { p, q -> assertEquals(p.answer.bottom + SlideLayoutEngine.WORK_ROW_GAP, q.answer.y, 0.01f) }
    }

    @Test fun aLessonPlanBackTooTallForPageOneFlowsOnToTheNext() {
        val tall = slide(null).copy(back = SlideBack("a".repeat(4000), "Do", "Watch"))
        val pages = LessonPlanLayout.layout(listOf(tall, slide(null)), 10, 0, FakeMeasure)
        // Across all pages the backs read 1 then 2, so the tall back is neither dropped nor
        // repeated, and the short one follows it.
        assertEquals(listOf(1, 2), pages.flatMap { page -> page.backs.map { it.number } })
    }
}
