/*
 * Declares a NotesCache implementation whose shown contents are private kotlinx.serialization
 * record types describing a note set and its versions.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.ports.NotesCache
import kotlinx.serialization.Serializable

class FileNotesCache : NotesCache {

    private companion object

    /**
     * Decoding fails without id, title, grade, language, style, source or pages; fields with
     * defaults may be absent from the input.
     */
    @Serializable
    private class SSet(
        val id: String,
        val title: String,
        val grade: Int,
        val subject: String? = null,
        val chapter: String? = null,
        val topic: String? = null,
        val language: String,
        val style: String,
        val source: String,
        val pages: List<SPage>,
        val versions: List<SVersion> = emptyList(),
        val sharedTo: List<Int> = emptyList(),
        val updatedAt: Long = 0L,
        private val plan: SPlan? = null,
    )

    /**
     * All three fields lack defaults, so each must be present when decoding.
     */
    @Serializable
    private data class SVersion(val index: Int, val label: String, val createdAt: Long)

}
