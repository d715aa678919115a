/*
 * Stores each teacher's slide notes as one JSON file, named after the teacher id, in the given
 * directory, with all file work on the IO dispatcher. save turns the map into a list of rows and
 * overwrites the file; load turns that list back into a map.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.ports.NotesCache
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * File-backed [NotesCache] storing each teacher's notes as a JSON file.
 */
class FileNotesCache(private val dir: File) : NotesCache {

    private companion object

    @Serializable private data class SRow(val slideId: String, val block: SBlock)
    @Serializable private data class SIndex(val teacherId: String, val rows: List<SRow>)
    /**
     * lines has a default, so a card whose JSON has no lines still decodes, as an empty list.
     */
    @Serializable private data class SCard(val title: String, val motif: String, val lines: List<String> = emptyList())
    @Serializable private class SBlock(
        val fluency: String, val charm: String, val vibe: String,
        val cheat: SCard, val metaphor: SCard, val textbook: SCard, val unseen: SCard,
    )

    init {
        /**
         * Creates the directory up front so that later writes have a parent folder.
         */
        dir.mkdirs()
    }

    override suspend fun load(teacherId: String): Map<String, NoteBlock>? = withContext(Dispatchers.IO) {
        val file = File(dir, "$teacherId.json")
        // A missing file, unreadable JSON, or a file naming another teacher all give null.
        if (!file.exists()) return@withContext null
        val index = try {
            AppJson.decodeFromString<SIndex>(file.readText())
        } catch (_: Exception) {
            return@withContext null
        }
        if (index.teacherId != teacherId) return@withContext null
        // If two rows share a slide id, the later row wins.
        index.rows.associate { it.slideId to it.block.toDomain(teacherId, it.slideId) }
    }

    override suspend fun save(teacherId: String, notes: Map<String, NoteBlock>) = withContext(Dispatchers.IO) {
        val index = SIndex(
            teacherId,
            notes.map { (slideId, block) -> SRow(slideId, block.toSerializable()) },
        )
        File(dir, "$teacherId.json").writeText(AppJson.encodeToString(index))
    }
}
