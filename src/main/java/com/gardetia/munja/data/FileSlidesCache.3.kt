package com.gardetia.munja.data

import com.gardetia.munja.core.notes.CardMotif
import com.gardetia.munja.core.notes.ComparisonCard
import com.gardetia.munja.core.notes.FigureLabel
import com.gardetia.munja.core.notes.FigureShape
import com.gardetia.munja.core.notes.LabelSide
import com.gardetia.munja.core.ports.SlidesCache
import com.gardetia.munja.core.slides.DeckSummary
import com.gardetia.munja.core.slides.SlideBlock
import com.gardetia.munja.core.slides.SlideBlockType
import com.gardetia.munja.core.slides.SlideLanguage
import com.gardetia.munja.core.slides.SlidesLimits
import com.gardetia.munja.core.slides.WorkOutItem
import kotlinx.serialization.Serializable

/**
 * File-backed [SlidesCache].
 */
class FileSlidesCache : SlidesCache {

    private companion object

    // Unknown block types and blocks missing their required fields map to null.
    private fun SBlock.toDomain(): SlideBlock? {
        // When fromWire returns null, conversion ends before any field is read, so a type string
        // with no SlideBlockType match yields no block.
        val t = SlideBlockType.fromWire(type) ?: return null
        return when (t) {
            SlideBlockType.TitleCard -> {
                // Blank counts as missing here, so a heading made only of spaces is rejected the
                // same as null.
                val h = heading?.takeIf { it.isNotBlank() } ?: return null
                SlideBlock.TitleCard(h, subline)
            }
            SlideBlockType.BigIdea -> {
                val s = sentence?.takeIf { it.isNotBlank() } ?: return null
                SlideBlock.BigIdea(s, tag)
            }
            SlideBlockType.AskTheClass -> {
                val q = question?.takeIf { it.isNotBlank() } ?: return null
                SlideBlock.AskTheClass(q, instruction)
            }
            SlideBlockType.LabelledFigure -> {
                // Null labels reject the block. The map below keeps every entry, so the size check
                // counts the stored labels: a figure with one label is dropped.
                val wireLabels = labels ?: return null
                val ls = wireLabels.map {
                    FigureLabel(it.text, it.detail, LabelSide.fromWire(it.side))
                }.takeIf { it.size >= 2 } ?: return null
                SlideBlock.LabelledFigure(FigureShape.fromWire(figure), caption, ls)
            }
            SlideBlockType.WordEquation -> {
                val l = left?.takeIf { it.isNotBlank() } ?: return null
                val r = right?.takeIf { it.isNotBlank() } ?: return null
                SlideBlock.WordEquation(l, r, condition)
            }
            SlideBlockType.BoardMoment -> {
                val b = boardText?.takeIf { it.isNotBlank() } ?: return null
                // The instruction is optional on the wire for this type, but orEmpty means the
                // domain block always receives a non-null string.
                SlideBlock.BoardMoment(b, instruction.orEmpty())
            }
            SlideBlockType.ActivityCard ->
                SlideBlock.ActivityCard(
                    instruction = instruction?.takeIf { it.isNotBlank() } ?: return null,
                    materials = materials ?: emptyList(),
                    pairing = pairing,
                    timerSeconds = SlidesLimits.clampTimerSeconds(timerSeconds ?: 60),
                )
            SlideBlockType.WorkOut -> {
                // A null items list and an empty one both end in null, since orEmpty turns null
                // into an empty list that fails the isNotEmpty check.
                val its = items.orEmpty()
                    .map { WorkOutItem(it.prompt, it.answer) }
                    .takeIf { it.isNotEmpty() } ?: return null
                SlideBlock.WorkOut(title, its)
            }
            SlideBlockType.CompareTwo -> {
                val cs = cards.orEmpty().map {
                    ComparisonCard(it.title, CardMotif.fromWire(it.motif), it.lines)
                }.takeIf { it.size >= 2 } ?: return null
                // At least two cards are required, and any after the second are discarded; for
                // example, three stored cards give a CompareTwo of the first two.
                SlideBlock.CompareTwo(cs.take(2))
            }
            SlideBlockType.RecapTicks -> {
                // The ticks list needs at least one entry, while homework and teaser pass through
                // as stored, null included.
                val t = ticks?.takeIf { it.isNotEmpty() } ?: return null
                SlideBlock.RecapTicks(t, homework, teaser)
            }
        }
    }

    private fun DeckSummary.toS(): SRow =
        SRow(id, title, grade, durationMinutes, slideCount, language.wire, updatedAtMillis)

    /**
     * The duration is clamped on read, so a row stored with an out-of-range value comes back
     * within SlidesLimits; the other fields are copied unchanged.
     */
    private fun SRow.toDomain(): DeckSummary =
        DeckSummary(
            id,
            title,
            grade,
            SlidesLimits.clampDuration(durationMinutes),
            slideCount,
            SlideLanguage.fromWire(language),
            updatedAt,
        )

    // ---- wire serialisation ----

    @Serializable
    private data class SBlock(
        val type: String,
        val heading: String? = null,
        val subline: String? = null,
        val sentence: String? = null,
        val tag: String? = null,
        val question: String? = null,
        val instruction: String? = null,
        val figure: String? = null,
        val caption: String? = null,
        val labels: List<SLabel>? = null,
        val left: String? = null,
        val right: String? = null,
        val condition: String? = null,
        val boardText: String? = null,
        val materials: List<String>? = null,
        val pairing: String? = null,
        val timerSeconds: Int? = null,
        val title: String? = null,
        val items: List<SItem>? = null,
        val cards: List<SCard>? = null,
        val ticks: List<String>? = null,
        val homework: String? = null,
        val teaser: String? = null,
    )

    /**
     * Every field has a default, so a stored object missing any of the three keys still decodes.
     */
    @Serializable
    private data class SBack(val ask: String = "", val doLine: String = "", val watchFor: String = "")

}
