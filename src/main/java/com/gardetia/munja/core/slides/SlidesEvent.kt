package com.gardetia.munja.core.slides

import com.gardetia.munja.core.notes.CurriculumGrade
import com.gardetia.munja.core.notes.NotePhoto
import com.gardetia.munja.core.notes.SavedNoteSet

/**
 * Events for the slides screen: user input, loaded data and the results of generation,
 * refinement and timing work.
 */
sealed interface SlidesEvent {

    /* ——— Input ——— */

    data class TopicChanged(val text: String) : SlidesEvent

    /**
     * The event sets no bounds on minutes, so any range must be enforced where it is handled.
     */
    data class DurationChanged(val minutes: Int) : SlidesEvent

    data class ShapeChanged(val shape: LessonShape) : SlidesEvent

    data class LanguageChanged(val language: SlideLanguage) : SlidesEvent

    data class SourceChanged(val source: DeckSource) : SlidesEvent

    data class FreeTextChanged(val text: String) : SlidesEvent

    data class PhotosChanged(val photos: List<NotePhoto>) : SlidesEvent

    data class NotePicked(val note: SavedNoteSet) : SlidesEvent

    data class CurriculumLoaded(val grades: List<CurriculumGrade>) : SlidesEvent

    data class NoteLibraryLoaded(val notes: List<SavedNoteSet>) : SlidesEvent

    data object PlanRequested : SlidesEvent

    /** A curriculum slot was picked; any of its parts may be `null`. */
    data class SlotPicked(val grade: Int?, val subject: String?, val chapter: String?) : SlidesEvent

    /** A past lesson was picked off the library. */
    data class RecallPicked(val saved: DeckSummary) : SlidesEvent

    /* ——— Desk ——— */

    data class SlideSelected(val index: Int?) : SlidesEvent

    /* ——— Deck set ——— */

    /** The saved deck library arrived. */
    data class LibraryLoaded(val decks: List<DeckSummary>) : SlidesEvent

    /* ——— Plan ——— */

    data class PlanLoaded(val deckId: String, val deck: SlideDeck) : SlidesEvent

    /* ——— The loop ——— */

    data object GenerationCancelled : SlidesEvent

    /**
     * This carries the whole deck rather than a diff, so a handler can replace its state outright.
     */
    data class GenerationFinished(val deck: SlideDeck) : SlidesEvent

    data class RetimeLanded(val deck: SlideDeck, val message: String) : SlidesEvent

    data class SlideLanded(val slide: Slide) : SlidesEvent

    data class RefineAsked(val instruction: String) : SlidesEvent

    /**
     * The changed list travels apart from the deck, so a handler can see what a refinement touched
     * without comparing two decks.
     */
    data class RefineLanded(val deck: SlideDeck, val changed: List<Int>, val message: String) :
        SlidesEvent

    /** The slide at [index] could not be produced. */
    data class SlideFailed(val index: Int) : SlidesEvent

    /**
     * Limited and blocked outcomes both carry only a message, so the event type is what a handler
     * must branch on.
     */
    data class WentLimited(val message: String) : SlidesEvent

    data class WentBlocked(val message: String) : SlidesEvent

    /** A follow-up [question] for a refine [ask], with [chips] to choose from. */
    data class RefineLadder(val ask: String, val question: String, val chips: List<String>) :
        SlidesEvent

    data class RefineFailed(val message: String) : SlidesEvent

    data class Failed(val message: String) : SlidesEvent

    /* ——— The clock ——— */

    data class TimingsRecorded(val actualSeconds: List<Int>) : SlidesEvent

    data object UpdatedFlagsCleared : SlidesEvent

    data object TimingsSaved : SlidesEvent

    /* ——— Existing behaviours ——— */

    data object BackToDesk : SlidesEvent

    /**
     * This carries the same payload as DeckChanged; only the event type tells an opened deck from
     * an edited one.
     */
    data class DeckOpened(val deck: SlideDeck) : SlidesEvent

    data object DeskCleared : SlidesEvent

    data class DeckChanged(val deck: SlideDeck) : SlidesEvent
}
