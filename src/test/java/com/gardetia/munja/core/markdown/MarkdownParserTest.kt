/*
 * Tests MarkdownParser.parse, which turns reply text into AnswerBlocks whose inline text is split
 * into Spans flagged bold, italic or code.
 */
package com.gardetia.munja.core.markdown

import com.gardetia.munja.core.chat.AnswerBlock
import com.gardetia.munja.core.chat.Span
import org.junit.Assert.assertEquals
import org.junit.Test

class MarkdownParserTest {
    @Test fun blockKinds() {
        // One input covers CRLF endings, paragraph lines joined with a space, bullets marked by
        // "-", an indented "*" or "•", numbered items with "1." or "2)", a fence that keeps inner
        // indentation, and seven hashes capped at heading level 6.
        val text = "## Light\r\nLight travels\nin straight lines.\n\n- rays\n  * beams\n• glow\n1. reflect\n2) refract\n" +
            "```\nv = d / t\n  indented\n```\n####### Deep"
        assertEquals(
            listOf(
                AnswerBlock.Heading(2, listOf(Span("Light"))),
                AnswerBlock.Paragraph(listOf(Span("Light travels in straight lines."))),
                AnswerBlock.BulletList(listOf(listOf(Span("rays")), listOf(Span("beams")), listOf(Span("glow")))),
                AnswerBlock.NumberedList(listOf(listOf(Span("reflect")), listOf(Span("refract")))),
                AnswerBlock.CodeBlock("v = d / t\n  indented"),
                AnswerBlock.Heading(6, listOf(Span("Deep"))),
            ),
            MarkdownParser.parse(text),
        )
        // Whitespace-only input gives no blocks. An unclosed fence runs to the end of the text and
        // keeps its blank line.
        assertEquals(emptyList<AnswerBlock>(), MarkdownParser.parse(" \n\n "))
        assertEquals(listOf(AnswerBlock.CodeBlock("a\n\nb")), MarkdownParser.parse("```\na\n\nb"))
    }

    @Test fun inlineMarks() {
        // Both *…* and _…_ give italic. A link keeps only its label, which merges into the
        // surrounding plain span, and a bracket with no target stays literal.
        val spans = (MarkdownParser.parse("A **bold** and *it* or _it_ with `code` see [the guide](http://x.y/z) [x]").single()
            as AnswerBlock.Paragraph).spans
        assertEquals(
            listOf(
                Span("A "), Span("bold", bold = true), Span(" and "), Span("it", italic = true), Span(" or "),
                Span("it", italic = true), Span(" with "), Span("code", code = true), Span(" see the guide [x]"),
            ),
            spans,
        )
    }
}
