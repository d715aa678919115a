/*
 * Exercises FileNotesCache, which stores each teacher's note sets in a directory named from the
 * id's hashCode and uses an index to list them. It checks the round trip through save, list, load
 * and delete, the caps of 40 sets and 8 versions, that teachers whose ids collide stay apart, and
 * that unreadable files read as misses.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.notes.CardMotif
import com.gardetia.munja.core.notes.ComparisonCard
import com.gardetia.munja.core.notes.NoteBlock
import com.gardetia.munja.core.notes.NoteLanguage
import com.gardetia.munja.core.notes.NotePage
import com.gardetia.munja.core.notes.NoteSet
import com.gardetia.munja.core.notes.NoteSource
import com.gardetia.munja.core.notes.NoteStyle
import com.gardetia.munja.core.notes.NoteVersion
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FileNotesCacheTest {
    @get:Rule val tmp = TemporaryFolder()

    private val page = NotePage(0, "Class 7", "Leaves", listOf(
        NoteBlock.KeyIdea("Key idea", listOf("Leaves make food")),
        NoteBlock.ComparisonCards(listOf(ComparisonCard("Plant", CardMotif.Leaf, listOf("makes food")))),
        NoteBlock.Questions("Check", listOf("What do leaves make?")),
    ))

    /**
     * Versions are indexed from 0 to versions - 1, so ten versions carry indexes 0 to 9.
     */
    private fun set(id: String, updatedAt: Long, versions: Int = 0) = NoteSet(
        id = id, title = "Nutrition", grade = 7, subject = "Science", language = NoteLanguage.English,
        style = NoteStyle.Colourful, pageCount = 1, source = NoteSource.Curriculum, pages = listOf(page),
        versions = (0 until versions).map { NoteVersion(it, "v$it", it.toLong()) }, updatedAtMillis = updatedAt,
    )

    @Test fun savesListsLoadsAndDeletes() = runBlocking {
        val cache = FileNotesCache(tmp.root)
        // A page left with no usable block (a one-node flow) is dropped on load and not counted.
        val broken = NotePage(1, "", "Flow", listOf(NoteBlock.ProcessFlow(listOf("only"))))
        // The stored pageCount is 2, so list's summary keeps the two-page count given at save
        // time.
        val saved = set("n1", 5).let { it.copy(pages = it.pages + broken, pageCount = 2) }
        cache.save("t1", saved)
        assertEquals(listOf(saved.summary()), cache.list("t1"))
        // The loaded set equals the original one-page set, so on load pageCount is also brought
        // back to 1.
        assertEquals(set("n1", 5), cache.load("t1", "n1"))
        cache.delete("t1", "n1")
        assertNull(cache.load("t1", "n1"))
        assertTrue(cache.list("t1").isEmpty())
    }

    @Test fun keepsTheNewest40SetsAndTheLast8Versions() = runBlocking {
        val cache = FileNotesCache(tmp.root)
        // Sets are stamped 0 to 40 by updatedAt, each with ten versions.
        repeat(41) { cache.save("t1", set("n$it", it.toLong(), versions = 10)) }
        // Only the newest 40 remain, n40 first, and n0 is removed entirely, not just unlisted.
        assertEquals((40 downTo 1).map { "n$it" }, cache.list("t1").map { it.id })
        assertNull(cache.load("t1", "n0"))
        // Of versions 0 to 9, only the last eight, 2 to 9, are kept.
        assertEquals((2..9).toList(), cache.load("t1", "n40")!!.versions.map { it.index })
    }

    @Test fun teachersSharingADirectoryStayApart() = runBlocking {
        // "Aa" and "BB" have the same hashCode, so they share a directory; the index tells them apart.
        val cache = FileNotesCache(tmp.root)
        cache.save("Aa", set("n1", 1))
        cache.save("BB", set("n2", 2))
        // BB deleting an id that only Aa owns leaves Aa's set untouched.
        cache.delete("BB", "n1")
        assertTrue(cache.list("BB").isEmpty())
        assertNull(cache.load("BB", "n1"))
        assertEquals(listOf("n1"), cache.list("Aa").map { it.id })
        // An id containing a path segment does not reach n1's file.
        assertNull(cache.load("Aa", "../n1"))
    }

    @Test fun corruptFilesReadAsMisses() = runBlocking {
        val cache = FileNotesCache(tmp.root)
        cache.save("t1", set("n1", 1))
        // A teacher's files sit under notes/ in a directory named from the id's hashCode.
        val dir = File(tmp.root, "notes/${"t1".hashCode()}")
        File(dir, "n1.json").writeText("{")
        assertNull(cache.load("t1", "n1"))
        File(dir, "index.json").writeText("{")
        assertTrue(cache.list("t1").isEmpty())
    }
}
