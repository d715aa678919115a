/*
 * Every operation is keyed by student id, and save takes a caller-supplied timestamp in
 * milliseconds and returns a String.
 */
package com.gardetia.munja.core.ports

import com.gardetia.munja.core.mindmap.MindMap

/**
 * Abstract mind-map cache, scoped per student.
 */
interface MindmapCache {
    suspend fun load(studentId: String, id: String): MindMap?
    suspend fun save(studentId: String, map: MindMap, savedAtMillis: Long): String
    suspend fun list(studentId: String): List<SavedMindmap>
}
