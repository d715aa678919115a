/*
 * Models a note's content blocks as a closed set of immutable data classes. Each subclass fixes
 * its type to the matching NoteBlockType entry. Code can therefore match exhaustively on the
 * subclass, or read type to reach the enum's wire name.
 */
package com.gardetia.munja.core.notes

sealed interface NoteBlock {
    /**
     * Set inside each subclass and never taken as a constructor argument, so it cannot disagree
     * with the concrete class.
     */
    val type: NoteBlockType

    data class KeyIdea(
        val title: String,
        val lines: List<String>,
    ) : NoteBlock {
        override val type = NoteBlockType.KeyIdea
    }

    data class Paragraph(
        val text: String,
    ) : NoteBlock {
        override val type = NoteBlockType.Paragraph
    }

    /**
     * Only caption and ProcessFlow's note have defaults; because caption comes before labels,
     * omitting it means passing labels by name.
     */
    data class LabelledFigure(
        val figure: FigureShape,
        val caption: String? = null,
        val labels: List<FigureLabel>,
    ) : NoteBlock {
        override val type = NoteBlockType.LabelledFigure
    }

    data class ProcessFlow(
        val nodes: List<String>,
        val note: String? = null,
    ) : NoteBlock {
        override val type = NoteBlockType.ProcessFlow
    }

    data class EquationBand(
        val text: String,
    ) : NoteBlock {
        override val type = NoteBlockType.EquationBand
    }

    data class ComparisonCards(
        val cards: List<ComparisonCard>,
    ) : NoteBlock {
        override val type = NoteBlockType.ComparisonCards
    }

    data class Callout(
        val variant: CalloutVariant,
        val title: String,
        val text: String,
    ) : NoteBlock {
        override val type = NoteBlockType.Callout
    }

    data class RecapTicks(
        val items: List<String>,
    ) : NoteBlock {
        override val type = NoteBlockType.RecapTicks
    }

    data class Questions(
        val title: String,
        val items: List<String>,
    ) : NoteBlock {
        override val type = NoteBlockType.Questions
    }
}
