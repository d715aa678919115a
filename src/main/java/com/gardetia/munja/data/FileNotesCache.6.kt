/*
 * Implements the NotesCache port around a private kotlinx-serializable plan record with title,
 * grade, language, style, page count and pages.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.ports.NotesCache
import kotlinx.serialization.Serializable

/**
 * In SPlan, title, grade, language, style and pageCount have no defaults, so decoding fails when
 * any of them is missing.
 */
class FileNotesCache : NotesCache {

    private companion object

    // Serialized form of a cached plan and its pages.
    @Serializable
    private data class SPlan(
        val title: String,
        val subtitle: String? = null,
        val grade: Int,
        val subject: String? = null,
        val chapter: String? = null,
        val topic: String? = null,
        val language: String,
        val style: String,
        val pageCount: Int,
        val pages: List<SPlanPage> = emptyList(),
        val readBack: String? = null,
    )

}
