/*
 * Implements SlidesCache around a private serializable deck record that carries curriculum,
 * timing, slide and version data.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.ports.SlidesCache
import kotlinx.serialization.Serializable

class FileSlidesCache : SlidesCache {
    private companion object

    /**
     * Fields with defaults may be missing when kotlinx.serialization decodes this record, but id,
     * title, grade, language, shape, durationMinutes and spareSeconds must be present.
     */
    @Serializable private data class SDeck(
        val id: String, val teacherId: String = "", val title: String, val grade: Int,
        val subject: String? = null, val chapter: String? = null, val topic: String? = null, val language: String,
        val shape: String, val durationMinutes: Int, val spareSeconds: Int, val sourceNoteId: String? = null,
        val slides: List<SSlide> = emptyList(), val versions: List<SVersion> = emptyList(), val planMessage: String? = null,
        val createdAt: Long = 0L, val updatedAt: Long = 0L,
    )
}
