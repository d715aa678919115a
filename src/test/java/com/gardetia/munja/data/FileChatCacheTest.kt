/*
 * Exercises FileChatCache, which keeps each student's conversations as separately appended message
 * logs plus a list of conversation metadata, newest first. Appends trim each log to its newest 100
 * messages and each student to 30 conversations, dropping the messages of any conversation that is
 * evicted. Listing a student also imports a single-file chat log from the older format when it can
 * be read.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.chat.Author
import com.gardetia.munja.core.chat.Message
import com.gardetia.munja.core.chat.MessageKind
import com.gardetia.munja.core.ports.ConversationMeta
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FileChatCacheTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun student(text: String) = Message(Author.Student, text)

    @Test fun appendsListsLoadsAndDeletesPerStudent() = runBlocking {
        val cache = FileChatCache(tmp.root)
        cache.append("st1", "c1", "Light", student("Why is the sky blue?"), 1)
        // The title passed on a later append is ignored; a conversation keeps the title from its
        // first append.
        cache.append("st1", "c1", "ignored", Message(Author.Munja, "It is **scattering**."), 2)
        cache.append("st1", "c2", "Cells", student("What is a cell?"), 3)
        // Each entry carries the time of its latest append and its message count, and list sorts
        // by that time, so c2 at 3 comes before c1 at 2.
        assertEquals(listOf(ConversationMeta("c2", "Cells", 3, 1), ConversationMeta("c1", "Light", 2, 2)),
            cache.list("st1"))
        val loaded = cache.load("st1", "c1")
        // plain keeps the markdown text as sent.
        assertEquals(listOf("Why is the sky blue?", "It is **scattering**."), loaded.map { it.plain })
        // Munja's normal answers get their markdown parsed again on load.
        assertTrue(loaded[1].blocks.isNotEmpty())
        // Student messages are never given blocks.
        assertTrue(loaded[0].blocks.isEmpty())
        assertTrue(cache.list("st2").isEmpty())
        cache.delete("st1", "c1")
        assertEquals(listOf("c2"), cache.list("st1").map { it.id })
        assertTrue(cache.load("st1", "c1").isEmpty())
    }

    @Test fun keepsTheNewest100MessagesAnd30Conversations() = runBlocking {
        val cache = FileChatCache(tmp.root)
        // Error-kind messages are used, so the cap applies without any markdown parsing.
        repeat(101) { cache.append("st1", "long", "t", Message(Author.Munja, "m$it", kind = MessageKind.Error), it.toLong()) }
        val messages = cache.load("st1", "long")
        assertEquals(100, messages.size)
        // Of 101 appends, the newest 100 survive, so m0 is the one dropped.
        assertEquals("m1", messages.first().plain)
        // These thirty conversations are all stamped after the "long" one's last append, which
        // leaves it as the oldest.
        repeat(30) { cache.append("st1", "c$it", "t", student("q$it"), 1000L + it) }
        val ids = cache.list("st1").map { it.id }
        assertEquals(30, ids.size)
        assertFalse("long" in ids)
        // Evicting a conversation also removes its messages.
        assertTrue(cache.load("st1", "long").isEmpty())
    }

    @Test fun importsTheLegacySingleFileOnList() = runBlocking {
        // The older log is a single file named from the student id's hashCode.
        val legacy = File(tmp.root, "chat-${"st1".hashCode()}.json")
        legacy.writeText("""[{"author":"Student","plain":"What  is\nlight?","kind":"Normal"},""" +
            """{"author":"Munja","plain":"A wave.","kind":"Normal"}]""")
        legacy.setLastModified(5000)
        val cache = FileChatCache(tmp.root)
        val listed = cache.list("st1").single()
        // The title comes from the first message with runs of whitespace folded to one space,
        // while the loaded text keeps the original spacing.
        assertEquals("What is light?", listed.title)
        assertEquals(2, listed.messageCount)
        assertEquals(listOf("What  is\nlight?", "A wave."), cache.load("st1", listed.id).map { it.plain })
        // Once imported, the older file is deleted.
        assertFalse(legacy.exists())
        // A legacy log that this version cannot read stays for a later one.
        val unread = File(tmp.root, "chat-${"st2".hashCode()}.json")
        unread.writeText("""[{"author":"Student","plain":"Hi","kind":"Voice"}]""")
        assertTrue(cache.list("st2").isEmpty())
        assertTrue(unread.exists())
    }
}
