/*
 * Declares a SlidesCache implementation whose only content is a private kotlinx-serializable
 * record for one slide block. Every field but type defaults to null, so decoding accepts a block
 * that omits any of them.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.ports.SlidesCache
import kotlinx.serialization.Serializable

/**
 * Because SBlock is private and nested here, its serialized shape can change without touching code
 * outside this class.
 */
class FileSlidesCache : SlidesCache {

    /** One cached slide block; only [type] is required, every other field is optional. */
    @Serializable
    private data class SBlock(
        val type: String,
        val heading: String? = null,
        val subline: String? = null,
        val sentence: String? = null,
        val tag: String? = null,
        val question: String? = null,
        val instruction: String? = null,
        val figure: String? = null,
        val caption: String? = null,
        val labels: List<SLabel>? = null,
        val left: String? = null,
        val right: String? = null,
        val condition: String? = null,
        val boardText: String? = null,
        val materials: List<String>? = null,
        val pairing: String? = null,
        val timerSeconds: Int? = null,
        val title: String? = null,
        val items: List<SItem>? = null,
        val cards: List<SCard>? = null,
        val ticks: List<String>? = null,
        val homework: String? = null,
        val teaser: String? = null,
    )
}
