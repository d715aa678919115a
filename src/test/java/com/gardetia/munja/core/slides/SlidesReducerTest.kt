/*
 * Folds SlidesEvents through SlidesReducer. The first test covers generation: placing landed
 * slides into the planned deck, recording failures once, and cancelling. The second covers the
 * board: selecting a slide that does not exist, a refine and its transcript, and which slides get
 * ringed after a refine or an edit. The third covers how switching the source trims the fields of
 * the other sources, how picking a note fills the inputs, and duration and timing inputs.
 */
package com.gardetia.munja.core.slides

import com.gardetia.munja.core.notes.NoteLanguage
import com.gardetia.munja.core.notes.SavedNoteSet
import org.junit.Assert.assertEquals
import org.junit.Test

class SlidesReducerTest {
    /**
     * ready lets planned placeholders be built as not ready, and title lets a slide differ from an
     * otherwise equal one.
     */
    private fun slide(i: Int, title: String = "Slide $i", ready: Boolean = true) =
        Slide(i, SlideAct.Teach, SlideBlockType.BigIdea, title, 120, back = SlideBack("Ask", "Do", "Watch"), ready = ready)
    private fun deck(vararg slides: Slide) = SlideDeck("d1", "Light", 8, language = SlideLanguage.English,
        shape = LessonShape.Balanced, durationMinutes = 40, spareSeconds = 120, slides = slides.toList())

    private fun SlidesState.then(vararg events: SlidesEvent) = events.fold(this, SlidesReducer::reduce)

    @Test fun generationPlacesSlidesAndKeepsFailuresOnce() {
        // Four planned slides, none of them ready yet.
        val planned = deck(*Array(4) { slide(it, ready = false) })
        val generating = SlidesState(grade = 8, chapter = "Light").then(SlidesEvent.PlanRequested, SlidesEvent.PlanLoaded("d1", planned))
        assertEquals(SlidesStatus.Generating(planned), generating.status)

        // The repeated failure of slide 2 is kept once, and index 9, outside the four planned
        // slides, is ignored.
        val failed = generating.then(SlidesEvent.SlideFailed(2), SlidesEvent.SlideFailed(2), SlidesEvent.SlideFailed(9))
        assertEquals(listOf(2), failed.failedSlides)
        // Slide 2 replaces its placeholder and leaves failedSlides; slide 9 has no place and
        // changes nothing.
        val landed = failed.then(SlidesEvent.SlideLanded(slide(2)), SlidesEvent.SlideLanded(slide(9)))
        val status = landed.status as SlidesStatus.Generating
        assertEquals(slide(2), status.deck.slideAt(2))
        // One of the four planned slides is done.
        assertEquals(1 to 4, status.slidesDone to status.slidesPlanned)
        assertEquals(emptyList<Int>(), landed.failedSlides)
        // Slide events outside a generation leave the default state unchanged.
        assertEquals(SlidesState(), SlidesState().then(SlidesEvent.SlideLanded(slide(0)), SlidesEvent.SlideFailed(0)))
        // Cancelling keeps only the grade and chapter inputs.
        assertEquals(SlidesState(grade = 8, chapter = "Light"), landed.then(SlidesEvent.GenerationCancelled))
    }

    @Test fun boardSelectionRefineTurnsAndRings() {
        val open = deck(slide(0), slide(1), slide(3))
        // Wanting missing slide 2 between 1 and 3 selects the earlier one.
        val board = SlidesState().then(SlidesEvent.DeckOpened(open), SlidesEvent.SlideSelected(2))
        // The selection settles on 1, and the refine scope is narrowed to that one slide.
        assertEquals(1, board.selection)
        assertEquals(DeckScope.OneSlide(1), board.refineScope)

        // The instruction is trimmed before it enters the transcript.
        val refining = board.then(SlidesEvent.RefineAsked("  shorter  "))
        val ask = RefineTurn(true, "shorter")
        assertEquals(SlidesStatus.Refining(open, DeckScope.OneSlide(1)), refining.status)
        assertEquals(listOf(ask, RefineTurn(false, SlidesReducer.WORKING, pending = true)), refining.transcript)
        // A second ask while a refine runs is ignored.
        assertEquals(refining, refining.then(SlidesEvent.RefineAsked("again")))

        // The refined deck lost slide 1: selection moves to the nearest, only surviving slides are ringed.
        val refined = deck(slide(0), slide(3, "New"))
        // Slides 1 and 3 changed, but slide 1 is gone, so only 3 is ringed; the selection moves
        // from 1 to 0 and the Board shows the refined deck.
        val landed = refining.then(SlidesEvent.RefineLanded(refined, changed = listOf(1, 3), message = "Done"))
        assertEquals(SlidesStatus.Board(refined), landed.status)
        assertEquals(0, landed.selection)
        assertEquals(listOf(3), landed.updatedSlides)
        assertEquals(listOf(ask, RefineTurn(false, "Done")), landed.transcript)

        // A failed refine returns to the board with the deck unchanged, and the error replaces the
        // placeholder.
        val failed = refining.then(SlidesEvent.RefineFailed("No"))
        assertEquals(SlidesStatus.Board(open), failed.status)
        assertEquals(listOf(ask, RefineTurn(false, "No")), failed.transcript)

        // An edited deck rings the slides that differ from the one open before.
        val edited = board.then(SlidesEvent.DeckChanged(deck(slide(0), slide(1), slide(3, "Changed"), slide(4))))
        // Slide 3's title differs and slide 4 is new, so both are ringed; slides 0 and 1 are equal
        // and are not.
        assertEquals(listOf(3, 4), edited.updatedSlides)
        // BackToDesk drops the deck, the transcript and the rings.
        assertEquals(SlidesState(), landed.then(SlidesEvent.BackToDesk))
    }

    @Test fun switchingSourceDropsTheOtherSourcesFields() {
        val mixed = SlidesState(grade = 8, subject = "Science", chapter = "Light", topic = "Rays", freeText = "more",
            sourceNoteId = "n1", sourceNoteTitle = "My notes")
        // Choosing Curriculum on this mixed state changes nothing.
        assertEquals(mixed, mixed.then(SlidesEvent.SourceChanged(DeckSource.Curriculum)))
        // Switching to Topic keeps the grade, topic and freeText, and drops subject, chapter and
        // both note fields.
        assertEquals(SlidesState(grade = 8, source = DeckSource.Topic, topic = "Rays", freeText = "more"),
            mixed.then(SlidesEvent.SourceChanged(DeckSource.Topic)))

        val note = SavedNoteSet("n2", "Optics", 9, NoteLanguage.Marathi, 4, 0L, subject = "Physics")
        // Picking a note switches to MyNotes and fills grade, subject, chapter, note id and title
        // from the note, mapping NoteLanguage.Marathi to SlideLanguage.Marathi.
        val picked = SlidesState().then(SlidesEvent.NotePicked(note))
        assertEquals(SlidesState(source = DeckSource.MyNotes, grade = 9, subject = "Physics", chapter = "Optics",
            sourceNoteId = "n2", sourceNoteTitle = "Optics", language = SlideLanguage.Marathi), picked)

        // A requested 43 minutes is stored as 45.
        assertEquals(45, SlidesState().then(SlidesEvent.DurationChanged(43)).durationMinutes)
        // The -5 is clamped to 0, and timingsSaved stays false until TimingsSaved arrives.
        val timed = SlidesState().then(SlidesEvent.TimingsRecorded(listOf(-5, 60)))
        assertEquals(listOf(0, 60) to false, timed.actualSeconds to timed.timingsSaved)
        assertEquals(true, timed.then(SlidesEvent.TimingsSaved).timingsSaved)
    }
}
