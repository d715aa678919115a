/*
 * Five slide acts, each with a wire key and two labels; display returns Marathi only for
 * SlideLanguage.Marathi, otherwise English.
 */
package com.gardetia.munja.core.slides

enum class SlideAct(
    val wire: String,
    val english: String,
    val marathi: String,
) {
    Hook("hook", "Hook", "सुरुवात"),
    Teach("teach", "Teach", "शिकवण"),
    Try("try", "Try together", "एकत्र करूया"),
    Check("check", "Check", "तपासणी"),
    Wrap("wrap", "Wrap", "समारोप");

    fun display(language: SlideLanguage): String =
        if (language == SlideLanguage.Marathi) marathi else english

    companion object {
        fun fromWire(value: String?): SlideAct {
            val normalized = value?.trim()?.lowercase()
            // Input is trimmed and lowercased, so " Wrap " finds Wrap; null or unmatched text
            // gives Teach.
            return entries.firstOrNull { it.wire == normalized } ?: Teach
        }
    }
}
