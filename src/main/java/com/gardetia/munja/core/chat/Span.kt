/*
 * A run of text with bold, italic and code flags, all off by default.
 */
package com.gardetia.munja.core.chat

data class Span(
    val text: String,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val code: Boolean = false,
)
