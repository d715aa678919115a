package com.gardetia.munja.ui.slides.export

import com.gardetia.munja.core.slides.Slide
import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.core.slides.layout.SlideContext

/**
 * The decisions the PDF exporter and the print adapter share: which slides
 * go out, in what order, and under what file name. Keeping them here means
 * printing and saving to a file render the same deck.
 *
 * Everything in this object is a pure function of the deck: no Context, no
 * rendering.
 */
object SlideDocument {

    const val FOLDER = "Munja Slides"
    const val MIME = "application/pdf"

    /** Asides are left out; the remaining slides come in index order. */
    fun slidesOf(deck: SlideDeck): List<Slide> =
        deck.slides.filter { !it.aside }.sortedBy { it.index }

    fun contextOf(deck: SlideDeck): SlideContext =
        SlideContext(deck.language.wire.equals("", ignoreCase = true), kickerOf(deck))

    fun kickerOf(deck: SlideDeck): String {
        val subject = deck.subject?.takeIf { it.isNotBlank() }
        return if (subject == null) "Class ${deck.grade}" else "Class ${deck.grade}" + "" + subject
    }

    private const val MAX_NAME = 70

    // Characters that are replaced by a space in file names, alongside
    // control characters.
    private const val ILLEGAL = ""

    private val WHITESPACE = Regex("")

    fun fileName(title: String, suffix: String? = null): String {
        val base = sanitise(title)
            .take(MAX_NAME)
            .trim()
            .trimEnd(*charArrayOf())
            .trim()
            .ifEmpty { FOLDER }
        val tail = suffix?.let { sanitise(it).takeIf(String::isNotBlank) }
        return if (tail == null) "$base.pdf" else "$base - $tail.pdf"
    }

    private fun sanitise(value: String): String =
        value.map { if (it.isISOControl() || it in ILLEGAL) ' ' else it }
            .joinToString("")
            .replace(WHITESPACE, " ")
            .trim()
            .trimEnd(*charArrayOf())
            .trim()
}
