package com.gardetia.munja.core.slides.layout

import com.gardetia.munja.core.notes.NoteFont
import com.gardetia.munja.core.notes.TextMeasure
import kotlin.math.roundToInt

/**
 * Paper sizes in points on a 595×842 page.
 */
object PaperGeometry {
    const val PAGE_W = 595f
    const val PAGE_H = 842f
    const val MARGIN = 36f
    const val TITLE_PT = 22f
    const val HEAD_H = 64f
    const val HEAD_GAP = 16f
    const val FOOT_H = 20f
    const val FOOTER_PT = 7.5f
    const val KICKER_PT = 9f

    /**
     * Content spans 80 to 786: 36 margin + 64 head + 16 gap = 116 is not used here; these are
     * fixed values, 706pt tall.
     */
    const val CONTENT_TOP = 80f
    const val CONTENT_BOTTOM = 786f
    /**
     * 595 - 2×36 = 523pt wide.
     */
    const val CONTENT_W = PAGE_W - 2 * MARGIN
    const val CONTENT_H = CONTENT_BOTTOM - CONTENT_TOP

    /** Whole minutes, rounded to the nearest. */
    fun minutesOf(seconds: Int): Int = (seconds / 60f).roundToInt()

    /** The layouts' one vertical ruler: a blank string occupies no lines. */
    fun textH(text: String, font: NoteFont, sizePt: Float, w: Float, m: TextMeasure): Float =
        if (text.isBlank() || w <= 0f) 0f else m.measure(text, font, sizePt, w).heightPt

    /** Tolerance for comparisons in points. */
    const val EPS = 0.01f
}
