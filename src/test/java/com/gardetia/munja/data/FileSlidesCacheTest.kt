/*
 * Exercises FileSlidesCache, which stores each teacher's decks by id with an index for listing. It
 * checks the round trip through save, list, load and delete, the caps of 40 decks and 8 versions,
 * and that a teacher id too long for a plain directory name still gets a directory of its own. A
 * slide with no block is kept on load but loses its ready flag.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.slides.DeckVersion
import com.gardetia.munja.core.slides.LessonShape
import com.gardetia.munja.core.slides.Slide
import com.gardetia.munja.core.slides.SlideAct
import com.gardetia.munja.core.slides.SlideBack
import com.gardetia.munja.core.slides.SlideBlock
import com.gardetia.munja.core.slides.SlideBlockType
import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.core.slides.SlideLanguage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FileSlidesCacheTest {
    @get:Rule val tmp = TemporaryFolder()

    private val back = SlideBack("Ask", "Do", "Watch")
    /**
     * This slide has a block, so it loads back unchanged.
     */
    private val titleSlide = Slide(0, SlideAct.Hook, SlideBlockType.TitleCard, "Leaves", 120, back = back,
        cue = "Settle", ready = true, block = SlideBlock.TitleCard("Leaves", "Food factories"))

    private fun deck(id: String, updatedAt: Long, versions: Int = 0) = SlideDeck(
        id = id, title = "Nutrition", grade = 7, language = SlideLanguage.English, shape = LessonShape.Balanced,
        durationMinutes = 40, spareSeconds = 240, slides = listOf(titleSlide),
        versions = (0 until versions).map { DeckVersion(it, "v$it", it.toLong()) },
        createdAtMillis = 1, updatedAtMillis = updatedAt,
    )

    @Test fun savesListsLoadsAndDeletes() = runBlocking {
        val cache = FileSlidesCache(tmp.root)
        // A slide still waiting for its block is kept, but never comes back ready.
        val waiting = Slide(1, SlideAct.Teach, SlideBlockType.BigIdea, "Idea", 180, back = back, ready = true)
        val saved = deck("d1", 5).let { it.copy(slides = it.slides + waiting) }
        cache.save("t1", saved)
        // The summary is built from the deck as saved, so the slide count includes the slide still
        // waiting.
        assertEquals(listOf(saved.summary()), cache.list("t1"))
        assertEquals(saved.copy(slides = listOf(titleSlide, waiting.copy(ready = false))), cache.load("t1", "d1"))
        cache.delete("t1", "d1")
        assertNull(cache.load("t1", "d1"))
        assertTrue(cache.list("t1").isEmpty())
    }

    @Test fun keepsTheNewest40DecksAndTheLast8Versions() = runBlocking {
        val cache = FileSlidesCache(tmp.root)
        // Decks are stamped 0 to 40 by updatedAt, each with ten versions numbered 0 to 9.
        repeat(41) { cache.save("t1", deck("d$it", it.toLong(), versions = 10)) }
        assertEquals((40 downTo 1).map { "d$it" }, cache.list("t1").map { it.id })
        assertNull(cache.load("t1", "d0"))
        // Only versions 2 to 9, the last eight, survive.
        assertEquals((2..9).toList(), cache.load("t1", "d40")!!.versions.map { it.index })
    }

    @Test fun eachTeacherSeesOnlyTheirOwnDecks() = runBlocking {
        val cache = FileSlidesCache(tmp.root)
        // Ids past 48 bytes get a hashed directory name; a shared prefix must not merge them.
        val long1 = "t".repeat(60) + "1"
        val long2 = "t".repeat(60) + "2"
        cache.save(long1, deck("d1", 1))
        cache.save(long2, deck("d2", 2))
        assertEquals(listOf("d1"), cache.list(long1).map { it.id })
        assertEquals(listOf("d2"), cache.list(long2).map { it.id })
        // A deck from one long id cannot be loaded through the other.
        assertNull(cache.load(long2, "d1"))
        assertTrue(cache.list("t3").isEmpty())
        assertFalse(cache.load(long1, "d1") == null)
    }
}
