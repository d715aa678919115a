/*
 * Drives NotesReducer by folding event sequences over NotesState with the local then helper, then
 * compares the resulting status, pages, flags and transcript. The first test follows a plan load
 * into generation, then page failures and landings, then a cancel. The second opens a saved set,
 * picks a page, asks for a refine, and checks both the landed and the failed reply before going
 * back to the desk. Each assertion starts from the state the previous fold produced, so a change
 * to one step shifts every later expectation.
 */
package com.gardetia.munja.core.notes

import org.junit.Assert.assertEquals
import org.junit.Test

class NotesReducerTest {
    /**
     * Builds a page whose first field is its index, so the same helper makes in-range pages and
     * out-of-range ones such as 3 or 9.
     */
    private fun page(i: Int) = NotePage(i, "Kicker", "Page $i", emptyList())
    /**
     * A pageCount of 3 is what gives generation its three empty slots, and its readBack is the
     * text shown when PlanLoaded brings none.
     */
    private val plan = NotePlan("Light", grade = 8, language = NoteLanguage.English, style = NoteStyle.Colourful,
        pageCount = 3, pages = emptyList(), readBack = "Three pages on light")
    /**
     * The set holds pages 0, 1 and 3 but no page 2, so any request for page 2 has to snap to a
     * page that exists.
     */
    private val set = NoteSet("n1", "Light", 8, language = NoteLanguage.English, style = NoteStyle.Colourful,
        pageCount = 3, source = NoteSource.Curriculum, pages = listOf(page(0), page(1), page(3)))

    /**
     * Applies the events left to right, each to the state the previous one produced; with no
     * events the receiver comes back unchanged.
     */
    private fun NotesState.then(vararg events: NotesEvent) = events.fold(this, NotesReducer::reduce)

    @Test fun generationKeepsOneSlotPerPlannedPage() {
        val generating = NotesState(grade = 8, chapter = "Light").then(
            NotesEvent.PlanRequested, NotesEvent.PlanLoaded("n1", plan, readBack = null),
        )
        // Loading the plan starts generation with no pages done.
        assertEquals(NotesStatus.Generating(plan, pagesDone = 0), generating.status)
        // There is one null slot per planned page, so three slots for pageCount 3.
        assertEquals(listOf(null, null, null), generating.pages)
        // PlanLoaded carried a null readBack, so the plan's own readBack is used.
        assertEquals("Three pages on light", generating.readBack)

        // The second failure of page 1 is recorded only once, and page 7, outside slots 0..2, is
        // ignored.
        val failed = generating.then(NotesEvent.PageFailed(1), NotesEvent.PageFailed(1), NotesEvent.PageFailed(7))
        assertEquals(listOf(1), failed.failedPages)
        // Page 1 fills its slot and leaves failedPages; page 9 has no slot and changes nothing.
        val landed = failed.then(NotesEvent.PageLanded(page(1)), NotesEvent.PageLanded(page(9)))
        assertEquals(listOf(null, page(1), null), landed.pages)
        assertEquals(NotesStatus.Generating(plan, pagesDone = 1), landed.status)
        assertEquals(emptyList<Int>(), landed.failedPages)
        // Page events while no generation is under way leave the default state untouched.
        assertEquals(NotesState(), NotesState().then(NotesEvent.PageLanded(page(0)), NotesEvent.PageFailed(0)))

        val cancelled = landed.then(NotesEvent.GenerationCancelled)
        // Cancelling drops the plan and the slots and keeps only the grade and chapter inputs.
        assertEquals(NotesState(grade = 8, chapter = "Light"), cancelled)
    }

    @Test fun refineTurnsUpdatedFlagsAndBackToDesk() {
        // Wanting missing page 2 between pages 1 and 3 lands on the lower one, and a page scope follows.
        val picked = NotesState(chapter = "Light").then(
            NotesEvent.SetOpened(set), NotesEvent.RefineScopeChanged(RefineScope.Page(3)), NotesEvent.PageSelected(2),
        )
        // Page 2 is missing, so the selection lands on its lower neighbour, 1, and the Page(3)
        // scope moves with it to Page(1).
        assertEquals(1, picked.currentPage)
        assertEquals(RefineScope.Page(1), picked.refineScope)

        // The instruction is trimmed, and the Refining status holds the set and the current page
        // scope.
        val refining = picked.then(NotesEvent.RefineAsked("  make it simpler  "))
        assertEquals(NotesStatus.Refining(set, RefineScope.Page(1)), refining.status)
        val ask = RefineTurn(fromTeacher = true, text = "make it simpler")
        // The teacher's turn is followed by a pending placeholder carrying NotesReducer.WORKING,
        // which the reply later replaces.
        assertEquals(listOf(ask, RefineTurn(false, NotesReducer.WORKING, pending = true)), refining.transcript)
        // A second ask while a refine is running is ignored, so the state stays equal.
        assertEquals(refining, refining.then(NotesEvent.RefineAsked("again")))

        // The refined set dropped page 1: the reply replaces the placeholder, only surviving pages are flagged.
        val refined = set.copy(pages = listOf(page(0), page(3)))
        // Pages 1 and 3 changed, but page 1 is gone, so only 3 is flagged; the current page 1
        // falls back to 0, and its scope follows.
        val landed = refining.then(NotesEvent.RefineLanded(refined, changed = listOf(1, 3), message = "Done"))
        assertEquals(NotesStatus.Preview(refined), landed.status)
        assertEquals(listOf(ask, RefineTurn(false, "Done")), landed.transcript)
        assertEquals(listOf(3), landed.updatedPages)
        assertEquals(0 to RefineScope.Page(0), landed.currentPage to landed.refineScope)
        // Clearing the flags empties updatedPages and nothing else.
        assertEquals(emptyList<Int>(), landed.then(NotesEvent.UpdatedFlagsCleared).updatedPages)

        // A failed refine returns to previewing the unrefined set, and the error text takes the
        // placeholder's place.
        val failed = refining.then(NotesEvent.RefineFailed("Couldn't"))
        assertEquals(NotesStatus.Preview(set), failed.status)
        assertEquals(listOf(ask, RefineTurn(false, "Couldn't")), failed.transcript)

        // Back to the desk: the set and its chat go, the inputs stay.
        val desk = landed.then(NotesEvent.BackToDesk)
        // refineScope is reset in the copy before comparing, so this assertion does not pin what
        // BackToDesk leaves in the scope.
        assertEquals(NotesState(chapter = "Light"), desk.copy(refineScope = RefineScope.WholeSet))
    }
}
