package com.gardetia.munja.core.slides

import com.gardetia.munja.core.notes.ComparisonCard
import com.gardetia.munja.core.notes.FigureLabel
import com.gardetia.munja.core.notes.FigureShape

/**
 * The block components a slide is built from, one variant per [SlideBlockType].
 *
 * [ActivityCard] is the only variant that carries a timer field.
 */
sealed interface SlideBlock {
    /**
     * Each variant answers with its matching entry, so code can branch on the block kind without a
     * type check on the class.
     */
    val type: SlideBlockType

    /** Heading + optional subline. */
    data class TitleCard(
        val heading: String,
        val subline: String? = null,
    ) : SlideBlock {
        /**
         * A getter outside the constructor is not part of the data class's equals, hashCode, copy
         * or toString, so two blocks compare by content alone.
         */
        override val type: SlideBlockType get() = SlideBlockType.TitleCard
    }

    /** A single sentence, optionally tagged. */
    data class BigIdea(
        val sentence: String,
        val tag: String? = null,
    ) : SlideBlock {
        override val type: SlideBlockType get() = SlideBlockType.BigIdea
    }

    /** A question for the class, with an optional instruction. */
    data class AskTheClass(
        val question: String,
        val instruction: String? = null,
    ) : SlideBlock {
        override val type: SlideBlockType get() = SlideBlockType.AskTheClass
    }

    /** A figure with an optional caption and its labels. */
    data class LabelledFigure(
        val figure: FigureShape,
        val caption: String? = null,
        val labels: List<FigureLabel>,
    ) : SlideBlock {
        /**
         * The labels come after a defaulted caption, so a caller leaving out the caption has to
         * pass the labels by name.
         */
        override val type: SlideBlockType get() = SlideBlockType.LabelledFigure
    }

    /** Left and right side of an equation, with an optional condition. */
    data class WordEquation(
        val left: String,
        val right: String,
        val condition: String? = null,
    ) : SlideBlock {
        override val type: SlideBlockType get() = SlideBlockType.WordEquation
    }

    /** Text for the board together with an instruction. */
    data class BoardMoment(
        val boardText: String,
        val instruction: String,
    ) : SlideBlock {
        override val type: SlideBlockType get() = SlideBlockType.BoardMoment
    }

    /** Activity instruction with materials, optional pairing and a timer in seconds. */
    data class ActivityCard(
        val instruction: String,
        val materials: List<String> = emptyList(),
        val pairing: String? = null,
        val timerSeconds: Int,
    ) : SlideBlock {
        /**
         * The timer has no default, unlike the other fields here, so every activity card must
         * state its seconds when built.
         */
        override val type: SlideBlockType get() = SlideBlockType.ActivityCard
    }

    /** An optionally titled list of work-out items. */
    data class WorkOut(
        val title: String? = null,
        val items: List<WorkOutItem>,
    ) : SlideBlock {
        override val type: SlideBlockType get() = SlideBlockType.WorkOut
    }

    /** Side-by-side comparison; reuses the existing typed `ComparisonCard`. */
    data class CompareTwo(
        val cards: List<ComparisonCard>,
    ) : SlideBlock {
        /**
         * The card count is not checked here, so the list may hold any number of cards, including
         * none.
         */
        override val type: SlideBlockType get() = SlideBlockType.CompareTwo
    }

    /** Recap items with an optional homework line and next-lesson teaser. */
    data class RecapTicks(
        val items: List<String>,
        val homework: String? = null,
        val teaser: String? = null,
    ) : SlideBlock {
        override val type: SlideBlockType get() = SlideBlockType.RecapTicks
    }
}
