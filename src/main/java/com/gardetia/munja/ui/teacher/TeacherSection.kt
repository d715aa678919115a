/*
 * Lists the teacher sections in declaration order. Each carries a text label, an icon key string
 * and three colours (accent, ink, tint) drawn from the notes, slides and practice palettes.
 */
package com.gardetia.munja.ui.teacher

import androidx.compose.ui.graphics.Color
import com.gardetia.munja.ui.slides.present.slidesAmber
import com.gardetia.munja.ui.slides.present.slidesAmberInk
import com.gardetia.munja.ui.slides.present.slidesAmberTint
import com.gardetia.munja.ui.theme.notesAccent
import com.gardetia.munja.ui.theme.notesInk
import com.gardetia.munja.ui.theme.notesTint
import com.gardetia.munja.ui.theme.practiceAccent
import com.gardetia.munja.ui.theme.practiceInk
import com.gardetia.munja.ui.theme.practiceTint

/** Teacher sections with their label, icon and colours; Questions is locked. */
enum class TeacherSection(val label: String, val icon: String, val accent: Color, val ink: Color, val tint: Color, val locked: Boolean = false) {
    Notes("Notes", "notesDoc", notesAccent, notesInk, notesTint),
    Slides("Slides", "pages", slidesAmber, slidesAmberInk, slidesAmberTint),
    /**
     * Questions reuses the practice palette and is the only entry that overrides locked; the
     * others keep the false default.
     */
    Questions("Questions", "cards", practiceAccent, practiceInk, practiceTint, locked = true),
}
