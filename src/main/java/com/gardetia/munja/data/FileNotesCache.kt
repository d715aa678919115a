/*
 * Stores each teacher's note sets as JSON files in a per-teacher directory, next to an index file
 * that holds summaries of the newest 40 sets. Every operation moves to the IO dispatcher and then
 * holds one shared mutex. As a result, reads and the read-modify-write of the index never
 * interleave within one instance. The index records which teacher it belongs to, and save, list
 * and delete compare that id with the caller's before using or changing the directory. Storage
 * errors are swallowed: writes quietly do nothing, and reads return null or an empty list.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.notes.NoteSet
import com.gardetia.munja.core.notes.SavedNoteSet
import com.gardetia.munja.core.ports.NotesCache
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

internal class FileNotesCache(
    private val root: File,
    private val json: Json = Json { ignoreUnknownKeys = true },
) : NotesCache {

    // One lock is shared by all teachers, so save and delete cannot both rewrite an index at the
    // same time.
    private val gate = Mutex()

    // The directory is named by the id's hashCode, so distinct teacher ids can share a directory.
    // The teacherId stored in the index is what tells them apart.
    private fun dir(teacherId: String): File = File(root, "notes/${teacherId.hashCode()}")
    private fun indexFile(teacherId: String): File = File(dir(teacherId), "index.json")
    private fun setFile(teacherId: String, id: String): File = File(dir(teacherId), "$id.json")

    override suspend fun save(teacherId: String, set: NoteSet): Unit = withContext(Dispatchers.IO) {
        gate.withLock {
            if (!isSafeId(set.id)) return@withLock
            // Never overwrite another teacher's data.
            val existing = readIndex(teacherId)
            if (existing != null && existing.teacherId != teacherId) return@withLock
            dir(teacherId).mkdirs()
            // Storage failures never reach the caller. If the set file wasn't written it must not
            // be indexed, so the previous index and sets are left as they were.
            val setWritten = runCatching {
                setFile(teacherId, set.id)
                    .writeText(json.encodeToString(SSet.serializer(), set.toS()))
            }
            if (setWritten.isFailure) return@withLock
            // Removing any row with the same id first means a re-save replaces its entry instead
            // of duplicating it. For example, with 40 rows, saving a new id gives 41. Sorted
            // newest first, take keeps 40 and drop yields the single oldest row, whose file is
            // deleted below.
            val rows = existing?.rows.orEmpty().filterNot { it.id == set.id } +
                listOf(set.summary().toS())
            val sorted = rows.sortedByDescending { it.savedAt }
            val kept = sorted.take(MAX_SETS)
            // Evict dropped sets' files. runCatching is fine here (cleanup, not state).
            sorted.drop(MAX_SETS).forEach { runCatching { setFile(teacherId, it.id).delete() } }
            runCatching {
                indexFile(teacherId).writeText(
                    json.encodeToString(SIndex.serializer(), SIndex(teacherId, kept)),
                )
            }
            Unit
        }
    }

    override suspend fun load(teacherId: String, id: String): NoteSet? = withContext(Dispatchers.IO) {
        gate.withLock {
            // Both checks must pass before any file is touched; otherwise the load counts as a
            // miss.
            if (!isSafeId(id) || !ownsDirectory(teacherId)) return@withLock null
            val file = setFile(teacherId, id)
            if (!file.exists()) return@withLock null // missing → clean miss, not a crash
            runCatching {
                val s = json.decodeFromString(SSet.serializer(), file.readText())
                s.toDomain()
            }.getOrNull() // corrupt → miss
        }
    }

    override suspend fun list(teacherId: String): List<SavedNoteSet> = withContext(Dispatchers.IO) {
        gate.withLock {
            val index = readIndex(teacherId)
            // A missing index, or one owned by a different teacher id, yields an empty list rather
            // than an error.
            if (index == null || index.teacherId != teacherId) return@withLock emptyList()
            index.rows.sortedByDescending { it.savedAt }.map { it.toDomain() }
        }
    }

    override suspend fun delete(teacherId: String, id: String): Unit = withContext(Dispatchers.IO) {
        gate.withLock {
            if (!isSafeId(id)) return@withLock // can't be a real id we own
            // Never mutate another teacher's index.
            val index = readIndex(teacherId)
            if (index == null || index.teacherId != teacherId) return@withLock
            runCatching { setFile(teacherId, id).delete() } // idempotent: ignore missing
            // The index is rewritten even when the id had no row, which leaves its rows unchanged.
            val updated = index.rows.filterNot { it.id == id }
            runCatching {
                indexFile(teacherId).writeText(
                    json.encodeToString(SIndex.serializer(), SIndex(teacherId, updated)),
                )
            }
            Unit
        }
    }

    private companion object {
        const val MAX_SETS = 40
    }
}
