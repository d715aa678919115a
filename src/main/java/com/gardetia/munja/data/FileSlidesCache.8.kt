/*
 * Implements SlidesCache and declares private kotlinx-serializable record types that it can encode
 * and decode.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.ports.SlidesCache
import kotlinx.serialization.Serializable

class FileSlidesCache : SlidesCache {

    private companion object

    @Serializable private data class SItem(val prompt: String, val answer: String)

    @Serializable private data class SIndex(val teacherId: String, val rows: List<SRow>)

    /**
     * Because detail defaults to null, decoding accepts input that omits it.
     */
    @Serializable private data class SLabel(
        val text: String,
        val detail: String? = null,
        val side: String,
    )

}
