package com.gardetia.munja.data

import com.gardetia.munja.core.notes.NoteBlockType
import com.gardetia.munja.core.notes.NotesPlanRequest
import com.gardetia.munja.core.notes.RefineScope
import com.gardetia.munja.core.ports.NotesAckOutcome
import com.gardetia.munja.core.ports.NotesCurriculumOutcome
import com.gardetia.munja.core.ports.NotesDuplicateOutcome
import com.gardetia.munja.core.ports.NotesListOutcome
import com.gardetia.munja.core.ports.NotesPageOutcome
import com.gardetia.munja.core.ports.NotesPlanOutcome
import com.gardetia.munja.core.ports.NotesRefineOutcome
import com.gardetia.munja.core.ports.NotesSetOutcome
import com.gardetia.munja.testing.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OkHttpNotesApiTest {
    @Test
    fun `a note set is planned, paged, refined, restored, renamed, copied, listed and deleted`() = runBlocking {
        val session = StandIns.login(StandIns.TEACHER, StandIns.TEACHER_PASSWORD)
        val api = OkHttpNotesApi(StandIns.http, StandIns.gateway().url)
        val chapter = (api.curriculum(session) as NotesCurriculumOutcome.Ok).grades.first { it.grade == 9 }.subjects[0].chapters[0]
        val planned = api.plan(session, NotesPlanRequest(grade = 9, subject = "Science", chapter = chapter, pageCount = 2)) as NotesPlanOutcome.Ok
        val id = planned.noteId
        assertEquals(chapter, planned.plan.title)
        val pages = (0..1).map { (api.page(session, id, it) as NotesPageOutcome.Ok).page }
        assertEquals(NoteBlockType.entries.toSet(), pages.flatMap { it.blocks }.map { it.type }.toSet())

        val refined = api.refine(session, id, RefineScope.Page(1), "Add oxygen") as NotesRefineOutcome.Ok
        assertEquals(listOf(1), refined.pages.map { it.index })
        assertTrue(refined.pages[0].kicker == "Add oxygen" && refined.pages[0].blocks.toString().contains("oxygen"))
        val set = (api.get(session, id) as NotesSetOutcome.Ok).set
        assertEquals(listOf(pages[0], refined.pages[0]), set.pages)
        assertEquals(listOf(refined.version.index), set.versions.map { it.index })
        assertEquals(pages, (api.restore(session, id, refined.version.index) as NotesSetOutcome.Ok).set.pages)

        assertEquals(NotesAckOutcome.Ok, api.rename(session, id, "Matter notes"))
        val copy = (api.duplicate(session, id, null) as NotesDuplicateOutcome.Ok).noteId
        val listed = (api.list(session) as NotesListOutcome.Ok).sets.associate { it.id to it.title }
        assertEquals(listOf("Matter notes", "Copy of Matter notes"), listOf(listed[id], listed[copy]))
        assertEquals(pages, (api.get(session, copy) as NotesSetOutcome.Ok).set.pages)
        assertEquals(NotesAckOutcome.Ok, api.delete(session, id))
        assertTrue((api.list(session) as NotesListOutcome.Ok).sets.none { it.id == id })
        assertTrue(api.get(session, id) is NotesSetOutcome.Failure)
    }
}
