/*
 * Models an answer as a fixed set of block kinds, each holding inline spans or, for code, raw
 * text.
 */
package com.gardetia.munja.core.chat

/** A block-level unit of a Munja answer. */
sealed interface AnswerBlock {
    data class Paragraph(val spans: List<Span>) : AnswerBlock
    data class Heading(val level: Int, val spans: List<Span>) : AnswerBlock
    /**
     * Each inner list holds the spans of one list item.
     */
    data class BulletList(val items: List<List<Span>>) : AnswerBlock
    data class NumberedList(val items: List<List<Span>>) : AnswerBlock
    data class CodeBlock(val code: String) : AnswerBlock
}
