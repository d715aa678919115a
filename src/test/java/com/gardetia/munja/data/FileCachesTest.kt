/*
 * Exercises four file-backed stores rooted in a temporary folder: the session, the last feed page,
 * saved mind maps and practice history. Each store except the session is keyed by student, and the
 * corrupt-file case shows the on-disk names are built from the student id's hashCode. A file that
 * fails to parse reads back as nothing stored (null or empty) rather than throwing.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.feed.FeedCard
import com.gardetia.munja.core.mindmap.Branch
import com.gardetia.munja.core.mindmap.Category
import com.gardetia.munja.core.mindmap.Leaf
import com.gardetia.munja.core.mindmap.MindMap
import com.gardetia.munja.core.ports.PracticeRecord
import com.gardetia.munja.core.ports.SavedMindmap
import com.gardetia.munja.core.practice.Difficulty
import com.gardetia.munja.core.session.Session
import com.gardetia.munja.core.session.UserRole
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FileCachesTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun sessionStoreSavesLoadsAndClears() = runBlocking {
        // The directory does not exist yet, so load gives null, and save then has to work without
        // a prior mkdir.
        val store = FileSessionStore(File(tmp.root, "not-yet"))
        // A session store loads null before anything has been saved.
        assertNull(store.load())
        store.save(Session("st1", "Asha", 7, "id-token", UserRole.Teacher))
        // The ID token is not written to disk; it comes back empty.
        assertEquals(Session("st1", "Asha", 7, "", UserRole.Teacher), store.load())
        store.clear()
        assertNull(store.load())
    }

    @Test fun feedCacheKeepsTheLastPagePerStudent() = runBlocking {
        // savePage replaces the whole stored page instead of merging, and a student with nothing
        // saved gets an empty list.
        val cache = FileFeedCache(tmp.root)
        val lesson = FeedCard.Lesson("l1", "Light", "Shadows", listOf("Light travels straight"), null)
        val quiz = FeedCard.Quiz("q1", "Light", "Which?", listOf("a", "b"), 1, "b it is")
        cache.savePage("st1", listOf(lesson, quiz))
        assertEquals(listOf(lesson, quiz), cache.loadPage("st1"))
        assertEquals(emptyList<FeedCard>(), cache.loadPage("st2"))
        cache.savePage("st1", listOf(quiz))
        assertEquals(listOf(quiz), cache.loadPage("st1"))
    }

    @Test fun mindmapCacheSavesListsNewestFirstAndLoadsPerStudent() = runBlocking {
        val cache = FileMindmapCache(tmp.root)
        val map = MindMap("Cells", "The unit of life",
            listOf(Branch(Category.STRUCTURE, "Nucleus", "control", listOf(Leaf("DNA", null)))))
        // Ids are numbered from 1 in save order; list orders by the third save argument, newest
        // first.
        assertEquals("mm-1", cache.save("st1", map, 1))
        cache.save("st1", map.copy(topic = "Tissues"), 2)
        assertEquals(listOf(SavedMindmap("mm-2", "Tissues", 2), SavedMindmap("mm-1", "Cells", 1)), cache.list("st1"))
        assertEquals(map, cache.load("st1", "mm-1"))
        assertEquals(emptyList<SavedMindmap>(), cache.list("st2"))
        // A map saved for one student cannot be loaded under another student's id.
        assertNull(cache.load("st2", "mm-1"))
    }

    @Test fun practiceStoreKeepsTheNewest50AndReplacesById() = runBlocking {
        val store = FilePracticeStore(tmp.root)
        // Fifty-one records are stamped 0 to 50. Keeping 50 drops r0, the oldest, and the list
        // runs newest first.
        repeat(51) { store.save("st1", PracticeRecord("r$it", "Light", Difficulty.EASY, 5, 3, it.toLong())) }
        val kept = store.list("st1")
        assertEquals(50, kept.size)
        assertEquals((50 downTo 1).map { "r$it" }, kept.map { it.id })
        val redone = PracticeRecord("r50", "Light", Difficulty.HARD, 4, 4, 60, requestedCount = 6)
        // Saving a record whose id is already stored replaces that record, so only one r50
        // remains.
        store.save("st1", redone)
        assertEquals(listOf(redone), store.list("st1").filter { it.id == "r50" })
        assertEquals(emptyList<PracticeRecord>(), store.list("st2"))
    }

    @Test fun corruptFilesReadAsNothingStored() = runBlocking {
        // The session lives in session.json directly under the store's directory.
        File(tmp.root, "session.json").writeText("{not json")
        assertNull(FileSessionStore(tmp.root).load())
        File(tmp.root, "feed-${"st1".hashCode()}.json").writeText("[{")
        assertTrue(FileFeedCache(tmp.root).loadPage("st1").isEmpty())
        val maps = FileMindmapCache(tmp.root)
        // Saving first creates the student's mind map directory, so the files below can be
        // overwritten in place.
        maps.save("st1", MindMap("Cells", null, emptyList()), 1)
        File(tmp.root, "mindmaps/${"st1".hashCode()}/mm-1.json").writeText("]")
        assertNull(maps.load("st1", "mm-1"))
        File(tmp.root, "mindmaps/${"st1".hashCode()}/index.json").writeText("]")
        assertTrue(maps.list("st1").isEmpty())
        // Practice history has not been saved here, so the test creates the directory itself.
        File(tmp.root, "practice/${"st1".hashCode()}").mkdirs()
        File(tmp.root, "practice/${"st1".hashCode()}/history.json").writeText("?")
        assertTrue(FilePracticeStore(tmp.root).list("st1").isEmpty())
    }
}
