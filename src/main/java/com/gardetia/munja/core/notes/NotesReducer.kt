/*
 * Turns each NotesEvent into a new NotesState by copying the old one, with no side effects. Desk
 * events edit the inputs, and text, photo and page-count values are clamped to NotesLimits. A
 * generation runs in this order: PlanRequested enters Planning, PlanLoaded enters Generating with
 * one empty slot per planned page, PageLanded and PageFailed fill those slots, and
 * GenerationFinished moves to Preview. Refining adds a pending placeholder turn, which
 * RefineLanded or RefineFailed removes. resolveIndex keeps currentPage and a page scope on a page
 * that exists in the set.
 */
package com.gardetia.munja.core.notes

import kotlin.math.abs

/**
 * Pure reduction of Smart Notes state: no clocks, no disk.
 */
object NotesReducer {

    /** Placeholder reply shown while a refinement is pending. */
    const val WORKING = "Working on that..."

    /**
     * Events that do not fit the current status return the state unchanged. PageLanded and
     * PageFailed outside Generating are ignored, and so are RefineAsked and RefineLadder outside
     * Preview.
     */
    fun reduce(state: NotesState, event: NotesEvent): NotesState = when (event) {
        is NotesEvent.SourceChanged -> state.copy(source = event.source)
        is NotesEvent.SlotPicked -> state.copy(
            source = NoteSource.Curriculum,
            grade = event.grade,
            subject = event.subject,
            chapter = event.chapter,
        )
        is NotesEvent.TopicChanged -> state.copy(topic = event.text.take(NotesLimits.MAX_TOPIC))
        is NotesEvent.FreeTextChanged -> state.copy(freeText = event.text.take(NotesLimits.MAX_FREE_TEXT))
        is NotesEvent.PhotosChanged -> state.copy(photos = event.photos.take(NotesLimits.MAX_PHOTOS))
        is NotesEvent.LanguageChanged -> state.copy(language = event.language)
        is NotesEvent.StyleChanged -> state.copy(style = event.style)
        is NotesEvent.PageCountChanged ->
            state.copy(pageCount = event.count.coerceIn(NotesLimits.MIN_PAGES, NotesLimits.MAX_PAGES))
        is NotesEvent.RecallPicked -> {
            // Topic, free text, photos and style are kept as they are. The saved page count is
            // clamped, so a stored value outside the limits still gives a valid count.
            val saved = event.saved
            state.copy(
                source = NoteSource.Curriculum,
                grade = saved.grade,
                subject = saved.subject,
                chapter = saved.title,
                language = saved.language,
                pageCount = saved.pageCount.coerceIn(NotesLimits.MIN_PAGES, NotesLimits.MAX_PAGES),
            )
        }
        // Only the desk inputs are reset. Status, curriculum, library and any generation output
        // stay unchanged.
        NotesEvent.DeskCleared -> state.copy(
            source = NoteSource.Curriculum,
            grade = null,
            subject = null,
            chapter = null,
            topic = "",
            freeText = "",
            photos = emptyList(),
            language = NoteLanguage.English,
            style = NoteStyle.Colourful,
            pageCount = NotesLimits.DEFAULT_PAGES,
        )

        is NotesEvent.CurriculumLoaded -> state.copy(curriculum = event.grades)
        is NotesEvent.LibraryLoaded -> state.copy(library = event.sets)

        // Clears the earlier output and transcript so that stale pages are not shown while
        // planning. currentPage and refineScope are left as they are.
        NotesEvent.PlanRequested -> state.copy(
            status = NotesStatus.Planning,
            noteId = null,
            readBack = null,
            pages = emptyList(),
            failedPages = emptyList(),
            transcript = emptyList(),
            updatedPages = emptyList(),
        )

        is NotesEvent.PlanLoaded -> state.copy(
            status = NotesStatus.Generating(event.plan, pagesDone = 0),
            noteId = event.noteId,
            readBack = event.readBack ?: event.plan.readBack,
            pages = List(event.plan.plannedPages) { null },
            failedPages = emptyList(),
        )

        is NotesEvent.PageLanded -> {
            // The slots exist only after PlanLoaded, so an index outside them is dropped.
            val generating = state.status as? NotesStatus.Generating
            if (generating == null || event.page.index !in state.pages.indices) state
            else {
                val pages = state.pages.toMutableList()
                pages[event.page.index] = event.page
                // pagesDone is recounted from the filled slots, so a page that lands twice is not
                // counted twice. For example, with 4 slots where pages 0 and 2 have landed, a
                // second landing of page 2 leaves pagesDone at 2. A page that lands is also
                // removed from failedPages.
                state.copy(
                    status = generating.copy(pagesDone = pages.count { it != null }),
                    pages = pages,
                    failedPages = state.failedPages - event.page.index,
                )
            }
        }

        is NotesEvent.PageFailed -> {
            // A repeated failure for the same index changes nothing. An index whose page has
            // already landed can still be marked failed.
            val sound = state.status is NotesStatus.Generating &&
                event.index in state.pages.indices && event.index !in state.failedPages
            if (sound) state.copy(failedPages = state.failedPages + event.index) else state
        }

        is NotesEvent.GenerationFinished -> state.copy(
            status = NotesStatus.Preview(event.set),
            noteId = event.set.id,
            currentPage = event.set.firstIndex(),
            refineScope = RefineScope.WholeSet,
            transcript = emptyList(),
            updatedPages = emptyList(),
        )

        // The transcript and currentPage are kept, unlike BackToDesk.
        NotesEvent.GenerationCancelled -> state.copy(
            status = NotesStatus.Desk,
            noteId = null,
            readBack = null,
            pages = emptyList(),
            failedPages = emptyList(),
        )

        is NotesEvent.SetOpened -> state.copy(
            status = NotesStatus.Preview(event.set),
            noteId = event.set.id,
            currentPage = event.set.firstIndex(),
            refineScope = RefineScope.WholeSet,
            transcript = emptyList(),
            updatedPages = emptyList(),
        )

        is NotesEvent.PageSelected -> state.copy(
            currentPage = resolveIndex(state.openSet, event.index),
            refineScope = if (state.refineScope is RefineScope.Page) {
                // The scope follows the selection only when it is already page-scoped. It uses the
                // resolved index, so it never points at a page that is missing from the set.
                RefineScope.Page(resolveIndex(state.openSet, event.index))
            } else state.refineScope,
        )

        // refineScope is not reset here. The next SetOpened or GenerationFinished sets it back to
        // WholeSet.
        NotesEvent.BackToDesk -> state.copy(
            status = NotesStatus.Desk,
            noteId = null,
            readBack = null,
            pages = emptyList(),
            failedPages = emptyList(),
            currentPage = 0,
            transcript = emptyList(),
            updatedPages = emptyList(),
        )

        is NotesEvent.RefineScopeChanged -> state.copy(refineScope = event.scope)

        is NotesEvent.RefineAsked -> {
            // The instruction is clipped to MAX_INSTRUCTION. The pending WORKING turn stays until
            // RefineLanded or RefineFailed strips it.
            val preview = state.status as? NotesStatus.Preview
            if (preview == null) state else state.copy(
                status = NotesStatus.Refining(preview.set, state.refineScope),
                transcript = state.transcript +
                    RefineTurn(fromTeacher = true, text = NotesLimits.clip(event.instruction, NotesLimits.MAX_INSTRUCTION)) +
                    RefineTurn(fromTeacher = false, text = WORKING, pending = true),
                updatedPages = emptyList(),
            )
        }

        is NotesEvent.RefineLadder -> {
            // Adds a question with answer chips but changes neither the status nor the pending
            // turns.
            val preview = state.status as? NotesStatus.Preview
            if (preview == null) state else state.copy(
                transcript = state.transcript +
                    RefineTurn(fromTeacher = true, text = event.ask) +
                    RefineTurn(fromTeacher = false, text = event.question, chips = event.chips),
            )
        }

        is NotesEvent.RefineLanded -> {
            // This runs whatever the current status is. These are the page indices that exist in
            // the returned set, and they are used to filter event.changed.
            val changed = event.set.pages.map { it.index }.toHashSet()
            val page = resolveIndex(event.set, state.currentPage)
            state.copy(
                status = NotesStatus.Preview(event.set),
                noteId = event.set.id,
                currentPage = page,
                refineScope = if (page != state.currentPage && state.refineScope is RefineScope.Page) {
                    // The scope is moved only when the current page disappeared and resolution
                    // picked another page.
                    RefineScope.Page(page)
                } else state.refineScope,
                transcript = state.transcript.withoutPending() +
                    RefineTurn(fromTeacher = false, text = event.message),
                // Only changed pages that still exist in the set are marked updated.
                updatedPages = event.changed.filter { it in changed },
            )
        }

        is NotesEvent.RefineFailed -> state.copy(
            status = state.openSet?.let { NotesStatus.Preview(it) } ?: state.status,
            transcript = state.transcript.withoutPending() +
                RefineTurn(fromTeacher = false, text = event.message),
        )

        NotesEvent.UpdatedFlagsCleared -> state.copy(updatedPages = emptyList())

        is NotesEvent.Failed -> state.copy(status = NotesStatus.Error(event.message))
        is NotesEvent.WentLimited -> state.copy(status = NotesStatus.Limited(event.message))
        is NotesEvent.WentBlocked -> state.copy(status = NotesStatus.Error(event.message))
    }

    /**
     * Removes every pending turn, not only the last one.
     */
    private fun List<RefineTurn>.withoutPending(): List<RefineTurn> = filterNot { it.pending }

    /**
     * Gives the lowest page index, or 0 for a set with no pages.
     */
    private fun NoteSet.firstIndex(): Int = pages.minOfOrNull { it.index } ?: 0

    /** A wanted index that is not in the set lands on the nearest page; a tie goes to the lower one. */
    private fun resolveIndex(set: NoteSet?, wanted: Int): Int {
        val pages = set?.pages.orEmpty()
        // With no open set or no pages, every index resolves to 0.
        if (pages.isEmpty()) return 0
        if (pages.any { it.index == wanted }) return wanted
        // The score doubles the distance and adds 1 for pages above the wanted index, so at equal
        // distance the lower page wins. For example, with pages 1 and 3 and a wanted index of 2,
        // page 1 scores 2 and page 3 scores 3, so the result is 1.
        return pages.minBy { page -> abs(page.index - wanted) * 2 + (if (page.index > wanted) 1 else 0) }.index
    }
}
