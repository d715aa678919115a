/*
 * Implements SlidesCache on top of LocalStorage, defining a serializable row of slide metadata and
 * one shared Json instance, held in the companion object, for encoding and decoding those rows.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.ports.SlidesCache
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

internal class FileSlidesCache(
    private val storage: LocalStorage,
) : SlidesCache {

    // Serializable row that stores one cached slide entry's metadata.
    @Serializable
    private data class SRow(
        val id: String,
        val title: String,
        val grade: Int,
        val durationMinutes: Int,
        val slideCount: Int,
        val language: String,
        val updatedAt: Long,
    )

    private companion object {
        /**
         * With ignoreUnknownKeys, decoding skips JSON fields that SRow does not declare instead of
         * throwing, so stored rows carrying extra keys still parse.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
