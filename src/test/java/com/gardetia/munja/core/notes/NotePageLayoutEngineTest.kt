/*
 * Tests NotePageLayoutEngine with FakeMeasure, where a block's height grows with its character
 * count, so string lengths decide the fit. layout steps the body size down from 11 to 10 to 9.5,
 * the smallest size seen here, and keeps the first size at which the page fits. It then spreads
 * leftover height between blocks up to MAX_BLOCK_GAP. When nothing fits, it keeps the smallest
 * size, flags overflow and leaves gaps at BLOCK_GAP. figureGeometry, flowGeometry and cardGeometry
 * are each checked at 11pt within a 523-wide column.
 */
package com.gardetia.munja.core.notes

import com.gardetia.munja.core.notes.NotePageLayoutEngine.BLOCK_GAP
import com.gardetia.munja.core.notes.NotePageLayoutEngine.CONTENT_BOTTOM
import com.gardetia.munja.core.notes.NotePageLayoutEngine.CONTENT_TOP
import com.gardetia.munja.core.notes.NotePageLayoutEngine.FIG_PAD
import com.gardetia.munja.core.notes.NotePageLayoutEngine.FLOW_ARROW_W
import com.gardetia.munja.core.notes.NotePageLayoutEngine.MAX_BLOCK_GAP
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NotePageLayoutEngineTest {
    /**
     * Builds one page with a paragraph per argument, each made of that many "x" characters.
     */
    private fun lay(vararg chars: Int) = NotePageLayoutEngine.layout(
        NotePage(0, "Kicker", "Title", chars.map { NoteBlock.Paragraph("x".repeat(it)) }), FakeMeasure,
    )

    @Test fun bodyStepsDownTheLadderAndAFittingColumnIsJustified() {
        // Short blocks: every gap opens to the 30pt ceiling, the first block stays put.
        val short = lay(10, 10, 10)
        assertEquals(11f, short.bodyPt)
        assertEquals(CONTENT_TOP, short.items[0].y)
        // zipWithNext checks the gap between every pair of adjacent blocks, from one block's
        // bottom to the next block's top.
        short.items.zipWithNext { a, b -> assertEquals(MAX_BLOCK_GAP, b.y - a.bottom, 0.01f) }
        // A little slack: the last block lands exactly on the bottom rail.
        val full = lay(4800, 10)
        assertEquals(11f, full.bodyPt)
        assertEquals(CONTENT_BOTTOM, full.items.last().bottom, 0.01f)
        // Too tall at 11pt, fits at 10pt.
        val stepped = lay(5500)
        assertEquals(10f, stepped.bodyPt)
        assertFalse(stepped.overflow)
        // Too tall at every rung: the smallest rung, flagged, and left unjustified.
        val over = lay(9000, 9000)
        assertEquals(9.5f, over.bodyPt)
        assertTrue(over.overflow)
        // The overflowing page keeps the base gap instead of widening it to fill space.
        assertEquals(BLOCK_GAP, over.items[1].y - over.items[0].bottom, 0.01f)
    }

    @Test fun figureLabelsFlankTheArtAndPointIntoIt() {
        // There are six long left-side labels, one of them marked Top, plus one Bottom label. Each
        // long label is "label i " repeated ten times, so the label column grows taller than the
        // art.
        val block = NoteBlock.LabelledFigure(
            FigureShape.ContainerBox, "A plant cell",
            List(6) { FigureLabel("label $it ".repeat(10), side = if (it == 0) LabelSide.Top else LabelSide.Left) } +
                FigureLabel("wall", side = LabelSide.Bottom),
        )
        val g = NotePageLayoutEngine.figureGeometry(block, 0f, 0f, 523f, NoteTypeScale.of(11f), FakeMeasure)
        // The Top label joins the five Left labels in the left column and the Bottom label goes to
        // the right, which gives 6 and 1.
        val (left, right) = g.labels.partition { it.leftColumn }
        assertEquals(6 to 1, left.size to right.size)
        // Left labels end at or before the art's left edge, and right labels start at or after its
        // right edge.
        left.forEach { assertTrue(it.x + it.w <= g.artX) }
        right.forEach { assertTrue(it.x >= g.artX + g.artW) }
        // Each left label starts at or below the bottom of the one before it, so the column never
        // overlaps.
        left.zipWithNext { a, b -> assertTrue(b.y >= a.y + a.h) }
        // Every label's anchor point lies inside the art box, so its pointer ends on the figure.
        g.labels.forEach {
            assertTrue(it.anchorX in g.artX..g.artX + g.artW)
            assertTrue(it.anchorY in g.artY..g.artY + g.artH)
        }
        // The tall label column, not the art, sets the card's height.
        assertEquals(left.last().y + left.last().h - left.first().y + 2 * FIG_PAD, g.cardH, 0.01f)
        // The caption is placed at or below the card's bottom edge.
        assertTrue(g.captionY >= g.cardH)
    }

    @Test fun flowNodesAndCardsShareOneHeight() {
        val flow = NotePageLayoutEngine.flowGeometry(
            NoteBlock.ProcessFlow(listOf("Sun", "Leaf makes sugar from water and air", " ", "Growth")),
            0f, 0f, 523f, NoteTypeScale.of(11f), FakeMeasure,
        )
        // The whitespace-only step " " is dropped, which leaves three nodes.
        assertEquals(listOf("Sun", "Leaf makes sugar from water and air", "Growth"), flow.nodes.map { it.text })
        // All nodes share one width and height, even though their texts differ in length.
        assertEquals(1, flow.nodes.map { it.w to it.h }.distinct().size)
        // Adjacent nodes are separated by exactly FLOW_ARROW_W.
        flow.nodes.zipWithNext { a, b -> assertEquals(FLOW_ARROW_W, b.x - (a.x + a.w), 0.01f) }
        // The last node's right edge lands at 511, which is 12 short of the 523 width.
        assertEquals(523f - 12f, flow.nodes.last().x + flow.nodes.last().w, 0.01f)
        val cards = NotePageLayoutEngine.cardGeometry(
            NoteBlock.ComparisonCards(listOf(
                ComparisonCard("Plant", CardMotif.Plant, List(3) { "makes its own food" }),
                ComparisonCard("Animal", CardMotif.Animal, emptyList()),
            )),
            0f, 0f, 523f, NoteTypeScale.of(11f), FakeMeasure,
        )
        // A card with three points and a card with none still get one shared size.
        assertEquals(1, cards.map { it.w to it.h }.distinct().size)
        // Unlike the flow row, the cards reach the full 523 width.
        assertEquals(523f, cards.last().x + cards.last().w, 0.01f)
    }
}
