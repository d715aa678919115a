/*
 * Implements NotesCache with private serializable label and page records; each page keeps its
 * index, kicker, title and blocks.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.ports.NotesCache
import kotlinx.serialization.Serializable

class FileNotesCache : NotesCache {

    /**
     * Since detail defaults to null, decoding accepts input that omits it.
     */
    @Serializable
    private data class SLabel(val text: String, val detail: String? = null, val side: String)

    @Serializable
    private data class SPage(
        val index: Int,
        val kicker: String,
        val title: String,
        val blocks: List<SBlock>,
    )

    private companion object
}
