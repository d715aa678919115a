package com.gardetia.munja.core.notes

/** Everything the outside world can do to the notes store. */
sealed interface NotesEvent {
    data class StyleChanged(val style: NoteStyle) : NotesEvent
    data class SourceChanged(val source: NoteSource) : NotesEvent
    data class LanguageChanged(val language: NoteLanguage) : NotesEvent
    /**
     * Each of grade, subject and chapter is nullable, so a pick can leave any level of the slot
     * unset.
     */
    data class SlotPicked(
        val grade: Int?,
        val subject: String?,
        val chapter: String?,
    ) : NotesEvent
    data class TopicChanged(val text: String) : NotesEvent
    data class FreeTextChanged(val text: String) : NotesEvent
    /**
     * Carries the whole photo list rather than a single added or removed photo.
     */
    data class PhotosChanged(val photos: List<NotePhoto>) : NotesEvent
    /**
     * The count is passed as given; nothing here limits its range or rejects zero.
     */
    data class PageCountChanged(val count: Int) : NotesEvent

    /** The saved note sets of the library were loaded. */
    data class LibraryLoaded(val sets: List<SavedNoteSet>) : NotesEvent

    /** The curriculum tree arrived. */
    data class CurriculumLoaded(val grades: List<CurriculumGrade>) : NotesEvent

    // navigation ---------------------------------------------------------------

    /** A page was selected. */
    data class PageSelected(val index: Int) : NotesEvent

    /** Return to the desk. */
    data object BackToDesk : NotesEvent

    /** A note set was opened. */
    data class SetOpened(val set: NoteSet) : NotesEvent

    // generation ---------------------------------------------------------------

    /** A note plan was requested. */
    data object PlanRequested : NotesEvent

    /** The plan for a note arrived. */
    data class PlanLoaded(
        val noteId: String,
        val plan: NotePlan,
        val readBack: String?,
    ) : NotesEvent

    /** A generated page arrived. */
    data class PageLanded(val page: NotePage) : NotesEvent

    /** Generating the page at [index] failed. */
    data class PageFailed(val index: Int) : NotesEvent

    /** Generation finished with the resulting set. */
    data class GenerationFinished(val set: NoteSet) : NotesEvent

    /**
     * Carries only a message text, with no page index, unlike PageFailed.
     */
    data class Failed(val message: String) : NotesEvent

    /** The generation was cancelled. */
    data object GenerationCancelled : NotesEvent

    // refine --------------------------------------------------------------------

    data class RefineScopeChanged(val scope: RefineScope) : NotesEvent

    /** A refine was asked for with the given instruction. */
    data class RefineAsked(val instruction: String) : NotesEvent

    /** The desk was cleared. */
    data object DeskCleared : NotesEvent

    /**
     * Carries a question with chip texts to offer as answers, alongside the ask it belongs to.
     */
    data class RefineLadder(
        val ask: String,
        val question: String,
        val chips: List<String>,
    ) : NotesEvent

    /** A refine result arrived together with the changed page indices. */
    data class RefineLanded(
        val set: NoteSet,
        val changed: List<Int>,
        val message: String,
    ) : NotesEvent

    /**
     * Refine failures have their own event, separate from Failed, so handlers can tell them apart
     * from generation failures.
     */
    data class RefineFailed(val message: String) : NotesEvent

    /** The pages' updated flags were cleared. */
    data object UpdatedFlagsCleared : NotesEvent

    // recall and limits -----------------------------------------------------------

    /** A saved set was picked from the library. */
    data class RecallPicked(val saved: SavedNoteSet) : NotesEvent

    /**
     * The limited and blocked states are separate events, each with its own message.
     */
    data class WentLimited(val message: String) : NotesEvent
    data class WentBlocked(val message: String) : NotesEvent
}
