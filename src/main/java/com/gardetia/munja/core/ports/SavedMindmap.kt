/*
 * Holds a saved mindmap's id, its topic and the save time in milliseconds.
 */
package com.gardetia.munja.core.ports

data class SavedMindmap(
    val id: String,
    val topic: String,
    val savedAtMillis: Long,
)
