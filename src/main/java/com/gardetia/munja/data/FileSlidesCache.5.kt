/*
 * Implements SlidesCache over a folder given at construction. It also defines private
 * kotlinx.serialization shapes for slide blocks, in which SBlock nests lists of SLabel, SCard and
 * SItem.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.ports.SlidesCache
import kotlinx.serialization.Serializable

/**
 * blocksFolder is fixed for the instance's lifetime, and the nested serializable classes are
 * private, so only this class can use them.
 */
class FileSlidesCache(private val blocksFolder: java.io.File) : SlidesCache {

    /**
     * rt defaults to null, so kotlinx.serialization accepts input that lacks it.
     */
    @Serializable
    private data class SLabel(val tx: String, val rt: Boolean? = null)

    @Serializable
    private data class SCard(val tx: String, val rt: Boolean? = null)

    /**
     * Unlike labels and cards, both kind and text are required, so decoding input that lacks
     * either one fails.
     */
    @Serializable
    private data class SItem(val kind: String, val text: String)

    // Serializable slide block; only `type` is required, every other field is optional.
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
