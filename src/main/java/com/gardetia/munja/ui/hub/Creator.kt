package com.gardetia.munja.ui.hub

import androidx.compose.ui.graphics.Color

/**
 * Equality and copy() cover all seven fields.
 */
internal data class Creator(
    val name: String,
    val desc: String,
    val accent: Color,
    val ink: Color,
    val tint: Color,
    val icon: String,
    val view: String,
)
