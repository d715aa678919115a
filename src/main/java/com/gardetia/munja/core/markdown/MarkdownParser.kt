/*
 * Converts markdown to AnswerBlock values in one pass over lines. parse shares a single line index
 * across its branches, and each branch advances that index itself. Every block's text goes through
 * inline, which turns links into their labels and splits the rest into styled Span runs.
 * isBlockStart must test the same prefixes that parse dispatches on.
 */
package com.gardetia.munja.core.markdown

import com.gardetia.munja.core.chat.AnswerBlock
import com.gardetia.munja.core.chat.Span

/**
 * Small, dependency-free markdown → [AnswerBlock] parser.
 *
 * It understands headings, bullet lists, numbered lists, paragraphs, fenced
 * code and inline `**bold**`, `*italic*`, `_italic_`, `` `code` `` and links
 * (links are reduced to their text). Unknown syntax is kept as plain text.
 */
object MarkdownParser {
    /**
     * Captures only the link label in group 1 and discards the target; a label cannot contain ']'.
     */
    private val linkSyntax = Regex("\\[([^\\]]+)]\\((?:[^)]*)\\)")

    fun parse(markdown: String): List<AnswerBlock> {
        // CRLF becomes LF and the text is trimmed, so whitespace-only input yields no blocks.
        val normalized = markdown.replace("\r\n", "\n").trim()
        if (normalized.isEmpty()) return emptyList()

        val blocks = mutableListOf<AnswerBlock>()
        val lines = normalized.split("\n")
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            when {
                line.isBlank() -> i++

                // Fenced code block: keep verbatim until the closing fence.
                line.startsWith("```") -> {
                    val body = StringBuilder()
                    // Skips the opening fence, so any language tag after the backticks is dropped.
                    i++
                    while (i < lines.size && !lines[i].startsWith("```")) {
                        body.append(lines[i]).append('\n')
                        i++
                    }
                    // An unclosed fence makes the rest of the input one code block.
                    if (i < lines.size) i++ // skip the closing fence
                    blocks += AnswerBlock.CodeBlock(body.toString().trimEnd('\n'))
                }

                line.startsWith("#") -> {
                    // Example: '### Title' has 3 hashes, so level 3 and text 'Title'; eight hashes
                    // clamp to level 6. A line like '#tag' is also a heading.
                    val hashes = line.takeWhile { it == '#' }.length
                    val level = hashes.coerceIn(1, 6)
                    val text = line.drop(hashes).trim()
                    blocks += AnswerBlock.Heading(level, inline(text))
                    i++
                }

                isBullet(line) -> {
                    val items = mutableListOf<List<Span>>()
                    // Consecutive bullet lines form one list; a blank line between items starts a
                    // second list.
                    while (i < lines.size && isBullet(lines[i])) {
                        items += inline(stripBullet(lines[i]))
                        i++
                    }
                    blocks += AnswerBlock.BulletList(items)
                }

                isNumbered(line) -> {
                    val items = mutableListOf<List<Span>>()
                    while (i < lines.size && isNumbered(lines[i])) {
                        items += inline(stripNumber(lines[i]))
                        i++
                    }
                    blocks += AnswerBlock.NumberedList(items)
                }

                else -> {
                    // Gather the paragraph until a blank line or another block.
                    val paragraph = StringBuilder()
                    // The first line here is never a block start, so at least one line is consumed
                    // and i always advances.
                    while (i < lines.size &&
                        lines[i].isNotBlank() &&
                        !isBlockStart(lines[i])
                    ) {
                        if (paragraph.isNotEmpty()) paragraph.append(' ')
                        paragraph.append(lines[i].trim())
                        i++
                    }
                    blocks += AnswerBlock.Paragraph(inline(paragraph.toString()))
                }
            }
        }
        return blocks
    }

    /**
     * Leading whitespace is allowed, so indented items count as top-level; the marker needs
     * trailing whitespace, so '**bold**' is not a bullet.
     */
    private fun isBullet(l: String) = Regex("^\\s*[-*•]\\s+").containsMatchIn(l)

    private fun isNumbered(l: String) = Regex("^\\s*\\d+[.)]\\s+").containsMatchIn(l)

    private fun isBlockStart(l: String) =
        l.startsWith("#") || l.startsWith("```") || isBullet(l) || isNumbered(l)

    private fun stripBullet(l: String) = l.replaceFirst(Regex("^\\s*[-*•]\\s+"), "")

    private fun stripNumber(l: String) = l.replaceFirst(Regex("^\\s*\\d+[.)]\\s+"), "")

    /** Inline pass: links → text, then bold / italic / code. */
    private fun inline(raw: String): List<Span> {
        // Links are replaced first, so '[**x**](u)' becomes '**x**' and is then bolded.
        val text = linkSyntax.replace(raw) { it.groupValues[1] }
        val spans = mutableListOf<Span>()
        // Alternatives are tried left to right, so '**' matches as bold before '*' can match as
        // italic; styles never nest.
        val pattern = Regex(
            "(\\*\\*([^*]+)\\*\\*)|(\\*([^*]+)\\*)|(_([^_]+)_)|(`([^`]+)`)",
        )
        var cursor = 0
        pattern.findAll(text).forEach { match ->
            if (match.range.first > cursor) {
                spans += Span(text.substring(cursor, match.range.first))
            }
            when {
                // Exactly one outer group is non-empty per match, and it selects the style.
                match.groupValues[1].isNotEmpty() ->
                    spans += Span(match.groupValues[2], bold = true)
                match.groupValues[3].isNotEmpty() ->
                    spans += Span(match.groupValues[4], italic = true)
                match.groupValues[5].isNotEmpty() ->
                    spans += Span(match.groupValues[6], italic = true)
                match.groupValues[7].isNotEmpty() ->
                    spans += Span(match.groupValues[8], code = true)
            }
            cursor = match.range.last + 1
        }
        if (cursor < text.length) spans += Span(text.substring(cursor))
        // Only empty text leaves spans empty, and it yields one empty span instead.
        return spans.ifEmpty { listOf(Span(text)) }
    }
}
