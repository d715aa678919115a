/*
 * Holds one note page: its index, kicker, title and content blocks in list order.
 */
package com.gardetia.munja.core.notes

data class NotePage(
    val index: Int,
    val kicker: String,
    val title: String,
    val blocks: List<NoteBlock>,
)
