/*
 * Implements SlidesCache, with a private serializable record holding an index, a label and
 * createdAt.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.ports.SlidesCache
import kotlinx.serialization.Serializable

class FileSlidesCache : SlidesCache {
    private companion object

    /**
     * The annotation has kotlinx.serialization generate an encoder and decoder for these three
     * properties.
     */
    @Serializable
    private data class SVersion(val index: Int, val label: String, val createdAt: Long)
}
