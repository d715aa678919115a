package com.gardetia.munja.core.notes

import kotlin.math.ceil

/** Test fake of [TextMeasure]: a character is half the type size wide, a line 1.2 sizes tall. */
object FakeMeasure : TextMeasure {
    override fun measure(text: String, font: NoteFont, sizePt: Float, maxWidthPt: Float): MeasuredText {
        val lines = ceil(text.length * sizePt * 0.5f / maxWidthPt).toInt().coerceAtLeast(1)
        return MeasuredText(lines * sizePt * 1.2f, lines)
    }
}
