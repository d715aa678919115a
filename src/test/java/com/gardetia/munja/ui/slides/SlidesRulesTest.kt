/*
 * Checks the pure rules behind the slides board with no UI: the slide and deck helpers build small
 * decks, and the results are compared to exact strings and values. The rules are the time-trade
 * options and their instructions, the polish chips for a whole period or for one card, and
 * PdfSink.publish driven by plain lambdas.
 */
package com.gardetia.munja.ui.slides

import com.gardetia.munja.core.slides.SlideAct
import com.gardetia.munja.core.slides.SlideBack
import com.gardetia.munja.core.slides.SlideBlockType
import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.core.slides.Slide
import com.gardetia.munja.core.slides.SlideLanguage
import com.gardetia.munja.core.slides.LessonShape
import com.gardetia.munja.ui.slides.export.PdfSink
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules under the board's follow-up answers, the polish chips and the Downloads save. */
class SlidesRulesTest {
    /**
     * Every slide is in the Teach act, is titled "Card $index" and has an empty back. The index is
     * zero-based but the texts count from one, so index 0 appears as "card 1".
     */
    private fun slide(index: Int, type: SlideBlockType, seconds: Int, optional: Boolean = false) =
        Slide(index, SlideAct.Teach, type, "Card $index", seconds, optional, back = SlideBack("", "", ""))

    /**
     * A 40-minute Balanced deck with no spare seconds, in English unless told otherwise. The 40 is
     * what produces the "fitLabel(40)" chip and the "Make the period 45" option.
     */
    private fun deck(vararg slides: Slide, language: SlideLanguage = SlideLanguage.English) =
        SlideDeck("d", "Light", 8, language = language, shape = LessonShape.Balanced, durationMinutes = 40, spareSeconds = 0, slides = slides.toList())

    @Test
    fun twoMoreMinutesComeFromAnOptionalCardALongCardOrALongerPeriod() {
        val growing = slide(0, SlideBlockType.BigIdea, 240)
        // The cards run 240, 240, 300, 180 and 179 seconds. The optional card at index 1 (240 s)
        // is offered as a set-aside freeing 4 min, and the 300 s practice card as a 5 min donor.
        // The 180 s ask card and the 179 s recap are not listed.
        val deck = deck(growing, slide(1, SlideBlockType.CompareTwo, 240, optional = true), slide(2, SlideBlockType.WorkOut, 300),
            slide(3, SlideBlockType.AskTheClass, 180), slide(4, SlideBlockType.RecapTicks, 179))
        // The recap keeps under a minute after giving two, so the longest card that can give is asked.
        assertEquals(listOf("Set aside card 2 · frees 4 min", "The practice card · 5 min", "Make the period 45"), timeTradeOptions(deck, growing))
        assertEquals("Give card 1 2 more minutes and set aside card 2 to pay for it. Say what you took.", tradeInstruction(growing, "Set aside card 2 · frees 4 min"))
        assertEquals("Give card 1 2 more minutes and take them from the practice card. Say what you took.", tradeInstruction(growing, "The practice card · 5 min"))
        // The period option's label is read back as a number after trimming spaces. A label for a
        // card gives null.
        assertEquals(45, PolishAsks.retimeMinutesIn(" Make the period 45 "))
        assertNull(PolishAsks.retimeMinutesIn("The recap · 4 min"))
    }

    @Test
    fun wholePeriodChipsOfferTheMarathiVersionOnlyToEnglishDecksAndCardChipsStartWithTheTimeLadder() {
        val card = slide(0, SlideBlockType.LabelledFigure, 240)
        // With no card picked, the chips are: fit to the period, more questions, more practice,
        // and the Marathi version last.
        assertEquals(listOf(PolishAsks.fitLabel(40), PolishAsks.MORE_QUESTIONS, "More practice", PolishAsks.MARATHI), polishChips(deck(card), null).map { it.label })
        assertEquals(PolishAsks.MARATHI_INSTRUCTION, polishChips(deck(card), null).last().instruction)
        // A deck already in Marathi drops the Marathi chip, leaving three.
        assertEquals(3, polishChips(deck(card, language = SlideLanguage.Marathi), null).size)
        // For one card, the first chip is the time ladder. The next chip names the card as "card
        // 1" for index 0, with wording picked by its LabelledFigure type.
        val chips = polishChips(deck(card), card)
        assertEquals(PolishAsks.MORE_TIME to true, chips[0].label to chips[0].isLadder)
        assertEquals("Keep only the labels that matter most (on card 1)", chips[1].instruction)
    }

    @Test
    fun aDownloadIsPublishedOnlyWhenWrittenAndReleasedElseItsEntryGoes() {
        val discarded = mutableListOf<Int>()
        // insert yields entry 7, clearPending returns how many rows were released, discard records
        // the entry, and write reports whether the bytes went out.
        fun publish(written: Boolean, released: Int) = PdfSink.publish(
            insert = { 7 }, open = { ByteArrayOutputStream() }, clearPending = { released }, discard = { discarded += it }, write = { written },
        )
        assertEquals(7, publish(written = true, released = 1))
        assertNull(publish(written = false, released = 1))
        assertNull(publish(written = true, released = 0))
        // Each of the two failed publishes discards entry 7 once; the successful one discards
        // nothing.
        assertEquals(listOf(7, 7), discarded)
        // When insert yields no entry, publish yields null even though the write would succeed.
        assertNull(PdfSink.publish<Int>(insert = { null }, open = { ByteArrayOutputStream() }, clearPending = { 1 }, discard = { discarded += it }, write = { true }))
    }
}
