/*
 * Implements NotesCache on top of a File root and defines SSet, the kotlinx.serialization record
 * for one stored notes set.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.ports.NotesCache
import java.io.File
import kotlinx.serialization.Serializable

/**
 * When an SSet is decoded, id, title, grade, language, style, source and pages must be present,
 * while fields with defaults may be absent; a record without versions, for example, decodes with
 * an empty list.
 */
class FileNotesCache(private val root: File, private val defaultParentId: Long = 0L) :
    NotesCache {

    // One stored notes set with its subject details, pages, versions, sharing list and plan.
    @Serializable
    private data class SSet(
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
        val plan: SPlan? = null,
    )

}
