/*
 * Fixes the shell's sections as enum constants whose accent and tint colours come from the theme's
 * per-section values.
 */
package com.gardetia.munja.ui.shell

import androidx.compose.ui.graphics.Color
import com.gardetia.munja.ui.theme.chatAccent
import com.gardetia.munja.ui.theme.chatTint
import com.gardetia.munja.ui.theme.hubAccent
import com.gardetia.munja.ui.theme.hubTint
import com.gardetia.munja.ui.theme.practiceAccent
import com.gardetia.munja.ui.theme.practiceTint

/** The three main sections of the shell, each with its label, icon name and colours. */
enum class Section(
    val label: String,
    val icon: String,
    val accent: Color,
    val tint: Color,
) {
    Chat("Chat", "chat", chatAccent, chatTint),
    Practice("Practice", "cards", practiceAccent, practiceTint),
    /**
     * Hub's label is uppercase "HUB", unlike the other labels, while its icon name stays
     * lowercase.
     */
    Hub("HUB", "hub", hubAccent, hubTint),
}
