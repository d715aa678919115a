package com.gardetia.munja.ui.notes.render

import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.gardetia.munja.core.notes.MeasuredText
import com.gardetia.munja.core.notes.NoteFont
import com.gardetia.munja.core.notes.TextMeasure
import kotlin.math.floor

/**
 * Android implementation of the shared [TextMeasure] contract using
 * [android.text.StaticLayout], built through [layoutOf] with the [LINE_MULT]
 * line-height multiplier.
 */
class StaticLayoutTextMeasure(private val assets: RenderAssets) : TextMeasure {

    override fun measure(text: String, font: NoteFont, sizePt: Float, maxWidthPt: Float): MeasuredText {
        // A zero or negative width measures as empty, with no layout built.
        if (maxWidthPt <= 0f) return MeasuredText(0f, 0)
        val paint = assets.text(font, sizePt)
        val layout = layoutOf(text, paint, maxWidthPt, Layout.Alignment.ALIGN_NORMAL)
        // Height includes the 1.14 line multiplier and, with include-pad off, no extra top or
        // bottom padding.
        return MeasuredText(layout.height.toFloat(), layout.lineCount)
    }

    companion object {
        /** Line height 1.14 expressed as a StaticLayout spacing multiplier. */
        const val LINE_MULT = 1.14f

        /** Wrap width in whole points, at least 1. */
        fun widthOf(widthPt: Float): Int = floor(widthPt).toInt().coerceAtLeast(1)

        /**
         * Measuring and drawing should both build through here so wrapping and heights agree; any
         * differing setting would change line breaks.
         */
        fun layoutOf(
            text: CharSequence,
            paint: TextPaint,
            widthPt: Float,
            alignment: Layout.Alignment,
        ): StaticLayout = StaticLayout.Builder
            .obtain(text, 0, text.length, paint, widthOf(widthPt))
            .setAlignment(alignment)
            .setLineSpacing(0f, LINE_MULT)
            .setIncludePad(false)
            .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
            .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
            .build()
    }
}
