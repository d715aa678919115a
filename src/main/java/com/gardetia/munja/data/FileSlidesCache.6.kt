/*
 * Declares the kotlinx.serialization record shapes that FileSlidesCache uses to encode decks and
 * cards.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.ports.SlidesCache
import kotlinx.serialization.Serializable

/**
 * File-backed [SlidesCache].
 */
class FileSlidesCache : SlidesCache {

    /**
     * Has no properties, so an instance encodes with no fields.
     */
    @Serializable
    private class SBlock

    /**
     * Input that lacks lines decodes with an empty list, but title and motif must be present.
     */
    @Serializable
    private data class SCard(
        val title: String, val motif: String,
        val lines: List<String> = emptyList(),
    )

    /**
     * id, title, grade, language, shape, durationMinutes and spareSeconds have no defaults and are
     * required on decode; any other absent field takes its default, such as an empty teacherId or
     * createdAt of 0.
     */
    @Serializable
    internal data class SDeck(
        val id: String, val teacherId: String = "",
        val title: String, val grade: Int,
        val subject: String? = null, val chapter: String? = null, val topic: String? = null,
        val language: String, val shape: String,
        val durationMinutes: Int, val spareSeconds: Int, val sourceNoteId: String? = null,
        val slides: List<SSlide> = emptyList(),
        val versions: List<SVersion> = emptyList(),
        val planMessage: String? = null, val createdAt: Long = 0, val updatedAt: Long = 0,
    )

    private companion object
}
