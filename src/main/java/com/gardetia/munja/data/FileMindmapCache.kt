/*
 * Stores each student's mind maps as JSON files by copying the domain types into private
 * serializable mirror classes and back. Saving writes the map file first, then rewrites that
 * student's index with the new row. Loading and listing read these files back, and a missing or
 * unreadable file turns into null or an empty list.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.mindmap.Branch
import com.gardetia.munja.core.mindmap.Category
import com.gardetia.munja.core.mindmap.Leaf
import com.gardetia.munja.core.mindmap.MindMap
import com.gardetia.munja.core.ports.MindmapCache
import com.gardetia.munja.core.ports.SavedMindmap
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Cached mind maps on disk, one JSON file each.
 * Layout:  <root>/mindmaps/<studentHash>/index.json
 *          <root>/mindmaps/<studentHash>/<id>.json
 */
class FileMindmapCache(private val root: File) : MindmapCache {

    /**
     * Category is stored as its enum name. The nullable fields default to null, so JSON without
     * those keys still decodes.
     */
    @Serializable private data class SMap(
        val id: String, val topic: String, val subtitle: String? = null,
        val branches: List<SBranch>, val savedAt: Long,
    )
    @Serializable private data class SBranch(
        val category: String, val label: String, val detail: String? = null, val leaves: List<SLeaf>,
    )
    @Serializable private data class SLeaf(val label: String, val detail: String? = null)
    @Serializable internal data class SIndexRow(val id: String, val topic: String, val savedAt: Long)

    /**
     * The folder name is the Int hashCode of the id, so it can be negative.
     */
    private fun dir(studentId: String) = File(root, "mindmaps/${studentId.hashCode()}")
    private fun indexFile(studentId: String) = File(dir(studentId), "index.json")

    override suspend fun save(studentId: String, map: MindMap, savedAtMillis: Long): String =
        withContext(Dispatchers.IO) {
            val d = dir(studentId).also { it.mkdirs() }
            /**
             * The id comes only from the timestamp, so a save at savedAtMillis 1700 becomes
             * "mm-1700". A second save in the same millisecond overwrites that file.
             */
            val id = "mm-$savedAtMillis"
            val stored = SMap(
                id, map.topic, map.subtitle,
                map.branches.map { b -> SBranch(b.category.name, b.label, b.detail, b.leaves.map { SLeaf(it.label, it.detail) }) },
                savedAtMillis,
            )
            File(d, "$id.json").writeText(Json.encodeToString(SMap.serializer(), stored))
            /**
             * Any old row with the same id is dropped first, so the index never holds that id
             * twice.
             */
            val index = readIndex(studentId).filterNot { it.id == id } + SIndexRow(id, map.topic, savedAtMillis)
            indexFile(studentId).writeText(Json.encodeToString(ListSerializer(SIndexRow.serializer()),
                index.sortedByDescending { it.savedAt }))
            id
        }

    override suspend fun load(studentId: String, id: String): MindMap? = withContext(Dispatchers.IO) {
        val f = File(dir(studentId), "$id.json")
        if (!f.exists()) return@withContext null
        // Corrupt JSON, or a category name that Category.valueOf rejects, makes the load return
        // null.
        runCatching {
            val s = Json.decodeFromString(SMap.serializer(), f.readText())
            MindMap(
                s.topic, s.subtitle,
                s.branches.map { b -> Branch(Category.valueOf(b.category), b.label, b.detail, b.leaves.map { Leaf(it.label, it.detail) }) },
            )
        }.getOrNull()
    }

    override suspend fun list(studentId: String): List<SavedMindmap> = withContext(Dispatchers.IO) {
        // The rows are sorted newest first here, whatever order the index file holds.
        readIndex(studentId).sortedByDescending { it.savedAt }.map { SavedMindmap(it.id, it.topic, it.savedAt) }
    }

    private fun readIndex(studentId: String): List<SIndexRow> {
        // A missing or undecodable index reads as empty, so the next save rewrites the index with
        // only its own row.
        val f = indexFile(studentId); if (!f.exists()) return emptyList()
        return runCatching { Json.decodeFromString(ListSerializer(SIndexRow.serializer()), f.readText()) }
            .getOrDefault(emptyList())
    }
}
