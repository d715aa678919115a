/*
 * Names five font roles for note text.
 */
package com.gardetia.munja.core.notes

enum class NoteFont {
    Display,
    Title,
    Body,
    BodyBold,
    Mono,
}
