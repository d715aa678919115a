package com.gardetia.munja.core.notes

/**
 * Measures a string of text for a font + size + max text-block width, in points.
 */
interface TextMeasure {
    /**
     * Returns the measured result for text wrapped within maxWidthPt at the given font and size.
     */
    fun measure(text: String, font: NoteFont, sizePt: Float, maxWidthPt: Float): MeasuredText
}
