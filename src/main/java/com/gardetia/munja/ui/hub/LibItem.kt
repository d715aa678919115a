package com.gardetia.munja.ui.hub

import androidx.compose.ui.graphics.Color

/**
 * File-private; date is stored as plain String, so it is never parsed or validated.
 */
private data class LibItem(
    val type: String,
    val accent: Color,
    val ink: Color,
    val tint: Color,
    val title: String,
    val subject: String,
    val date: String,
    val open: String,
)
