/*
 * Implements the SlidesCache port, describing each stored slide with a private
 * kotlinx-serializable record.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.ports.SlidesCache
import kotlinx.serialization.Serializable

class FileSlidesCache : SlidesCache {

    /**
     * Fields with defaults may be missing from decoded input, and kotlinx.serialization then uses
     * the default instead of failing.
     */
    @Serializable private data class SSlide(
        val index: Int, val act: String, val block: String, val title: String, val seconds: Int,
        val optional: Boolean = false, val pairedWithNext: Boolean = false,
        val back: SBack = SBack(),
        val cue: String = "", val aside: Boolean = false, val ready: Boolean = false,
        val payload: SBlock? = null,
    )

    private companion object
}
