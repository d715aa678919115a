package com.gardetia.munja.ui.reels

import androidx.compose.ui.graphics.Color

/** A reel shown in the Reels strip. */
internal data class Reel(
    val id: String,
    val subject: String,
    val accent: Color,
    val tint: Color,
    val title: String,
    val caption: String,
    val likes: String,
    val saves: String,
    val comments: String,
)
