package com.gardetia.munja.ui.hub

import androidx.compose.ui.graphics.Color

/**
 * The date is stored as plain String, so it is never parsed or validated.
 */
internal data class LibItem(
    val type: String,
    val accent: Color,
    val ink: Color,
    val tint: Color,
    val title: String,
    val subject: String,
    val date: String,
    val id: String,
)
