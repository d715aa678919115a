/*
 * Declares the kotlinx.serialization shapes a NotesCache implementation works with. SSet holds one
 * whole saved set, with its pages, versions and optional plan. SRow carries only the summary
 * fields of a set. Fields with defaults may be absent from encoded data and still decode.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.ports.NotesCache
import kotlinx.serialization.Serializable

/**
 * SRow is internal while SPlanPage and SSet are private, so only SRow's shape can be used
 * elsewhere in the module.
 */
class FileNotesCache : NotesCache {

    private companion object

    /** Render-plan page. */
    @Serializable
    private data class SPlanPage(
        val title: String,
        val kicker: String = "",
        val outline: List<String> = emptyList(),
    )

    /** Summary row of a saved set. */
    @Serializable
    internal data class SRow(
        val id: String,
        val title: String,
        val grade: Int,
        val language: String,
        val pageCount: Int,
        val updatedAt: Long,
        val subject: String? = null,
    )

    /** Saved set with its pages, versions and plan. */
    @Serializable
    private data class SSet(
        val id: String,
        val title: String,
        val grade: Int,
        val subject: String,
        val chapter: String,
        val topic: String,
        val language: String,
        val style: String,
        val source: String,
        val pages: List<SPage>,
        val versions: List<SVersion> = emptyList(),
        val sharedTo: List<Int>,
        val updatedAt: Long,
        val `plan`: SPlan? = null,
    )
}
