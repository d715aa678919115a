/*
 * Implements the NotesCache port and declares a private, kotlinx-serializable block record.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.ports.NotesCache
import kotlinx.serialization.Serializable

class FileNotesCache : NotesCache {

    /**
     * Only type is required; every other field defaults to null, so a serialized block can omit
     * whichever fields it does not carry.
     */
    @Serializable private data class SBlock(
        val type: String, val title: String? = null, val text: String? = null,
        val lines: List<String>? = null, val figure: String? = null,
        val caption: String? = null, val labels: List<SLabel>? = null,
        val nodes: List<String>? = null, val note: String? = null,
        val cards: List<SCard>? = null, val variant: String? = null,
        val items: List<String>? = null,
    )
}
