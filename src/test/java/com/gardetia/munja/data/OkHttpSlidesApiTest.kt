package com.gardetia.munja.data

import com.gardetia.munja.core.ports.SlideOutcome
import com.gardetia.munja.core.ports.SlidesAckOutcome
import com.gardetia.munja.core.ports.SlidesCurriculumOutcome
import com.gardetia.munja.core.ports.SlidesDeckOutcome
import com.gardetia.munja.core.ports.SlidesDuplicateOutcome
import com.gardetia.munja.core.ports.SlidesListOutcome
import com.gardetia.munja.core.ports.SlidesPlanOutcome
import com.gardetia.munja.core.ports.SlidesRefineOutcome
import com.gardetia.munja.core.slides.DeckScope
import com.gardetia.munja.core.slides.SlideBlockType
import com.gardetia.munja.core.slides.SlidesPlanRequest
import com.gardetia.munja.testing.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OkHttpSlidesApiTest {
    @Test
    fun `a deck is planned, refined, retimed, edited, restored, copied, timed, listed and deleted`() = runBlocking {
        val session = StandIns.login(StandIns.TEACHER, StandIns.TEACHER_PASSWORD)
        val api = OkHttpSlidesApi(StandIns.http, StandIns.gateway().url)
        assertTrue((api.curriculum(session) as SlidesCurriculumOutcome.Ok).grades.isNotEmpty())
        val planned = api.plan(session, SlidesPlanRequest(grade = 9, durationMinutes = 40, topic = "Forces and friction")) as SlidesPlanOutcome.Ok
        val (id, deck) = planned.deckId to planned.deck
        assertEquals(SlideBlockType.entries.toSet(), deck.slides.map { it.blockType }.toSet())
        assertTrue(deck.slides.all { it.ready } && deck.plannedSeconds + deck.spareSeconds == 40 * 60)
        assertEquals(deck.slides[3], (api.slide(session, id, 3) as SlideOutcome.Ok).slide)

        val refined = api.refine(session, id, DeckScope.OneSlide(2), "Use magnets") as SlidesRefineOutcome.Ok
        assertNotEquals(deck.slides[2], refined.deck.slides[2])
        assertEquals(deck.slides - deck.slides[2], refined.deck.slides - refined.deck.slides[2])
        val retimed = api.retime(session, id, 60) as SlidesRefineOutcome.Ok
        assertEquals(60, retimed.deck.durationMinutes)
        assertEquals(listOf(refined.version.index, retimed.version.index), retimed.deck.versions.map { it.index })
        val longer = (api.seconds(session, id, 0, 300) as SlidesDeckOutcome.Ok).deck
        assertEquals(300, longer.slides[0].seconds)
        val aside = (api.aside(session, id, 1, true) as SlidesDeckOutcome.Ok).deck
        assertTrue(aside.slides[1].aside)
        assertEquals(longer.spareSeconds + longer.slides[1].seconds, aside.spareSeconds)
        val restored = (api.restore(session, id, refined.version.index) as SlidesDeckOutcome.Ok).deck
        assertEquals(deck.slides to 40, restored.slides to restored.durationMinutes)

        assertEquals(SlidesAckOutcome.Ok, api.rename(session, id, "Friction period"))
        val copy = (api.duplicate(session, id, "Friction again") as SlidesDuplicateOutcome.Ok).deckId
        assertEquals(SlidesAckOutcome.Ok, api.timings(session, id, deck.slides.map { 100 }))
        val listed = (api.list(session) as SlidesListOutcome.Ok).decks
        assertEquals(listOf(id, copy), listed.filter { it.id in setOf(id, copy) }.map { it.id })
        assertEquals(listOf("Friction period", "Friction again"), listOf(id, copy).map { d -> listed.first { it.id == d }.title })
        assertTrue(restored.updatedAtMillis < listed.first { it.id == id }.updatedAtMillis)
        assertEquals(SlidesAckOutcome.Ok, api.delete(session, id))
        assertTrue(api.get(session, id) is SlidesDeckOutcome.Failure)
        assertEquals(deck.slides, (api.get(session, copy) as SlidesDeckOutcome.Ok).deck.slides)
    }
}
