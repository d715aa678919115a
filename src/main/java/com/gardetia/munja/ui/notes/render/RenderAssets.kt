package com.gardetia.munja.ui.notes.render

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import androidx.core.content.res.ResourcesCompat
import com.gardetia.munja.R
import com.gardetia.munja.core.notes.NoteFont

/**
 * All renderer-local resources: the bundled typefaces (Poppins Bold/SemiBold for
 * display/title, Inter Variable for body copy, bold monospace for mono labels) plus
 * cached Android paints, reused across draws.
 *
 * Loaded via [load], which needs a [Context] for the bundled font resources. Render
 * geometry is in A4 points (595 × 842) - see [NotePageRenderer].
 */
class RenderAssets private constructor(
    private val display: Typeface,
    private val title: Typeface,
    private val body: Typeface,
    private val mono: Typeface,
) {
    /**
     * Paints are cached for the life of these assets and shared by every draw; callers must not
     * change a returned paint, or every later user of the same key sees the change.
     */
    private val textPaints = HashMap<String, TextPaint>()
    private val fills = HashMap<Int, Paint>()
    private val strokes = HashMap<String, Paint>()

    /** A reusable text paint for [font] at [sizePt] (points). */
    fun text(font: NoteFont, sizePt: Float): TextPaint =
        textPaints.getOrPut("${font.name}@$sizePt") {
            TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = sizePt
                typeface = when (font) {
                    NoteFont.Display -> display
                    NoteFont.Title -> title
                    NoteFont.Body, NoteFont.BodyBold -> body
                    NoteFont.Mono -> mono
                }
                color = PrintPalette.INK
                // Weight is set after the typeface because the variation settings and the bold
                // fallback both act on the paint's current typeface.
                when (font) {
                    NoteFont.Body -> applyWeight(this, 400)
                    NoteFont.BodyBold -> applyWeight(this, 600)
                    else -> Unit
                }
            }
        }

    /** A white kicker paint (semibold, tracked). */
    fun kicker(sizePt: Float): TextPaint =
        textPaints.getOrPut("kicker@$sizePt") {
            TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = sizePt
                typeface = title
                // Letter spacing is in ems, so 0.16 adds 1.6 pt between letters at 10 pt.
                letterSpacing = 0.16f
                color = PrintPalette.ON_HEADING
            }
        }

    /** A reusable fill paint. */
    fun fill(color: Int): Paint = fills.getOrPut(color) {
        // Keyed on color alone; every fill paint shares the same style and flags.
        Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; this.color = color }
    }

    /** A reusable stroke paint (round caps and joins). */
    fun stroke(color: Int, widthPt: Float): Paint = strokes.getOrPut("$color@$widthPt") {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = widthPt
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            this.color = color
        }
    }

    /**
     * Sets the `wght` axis value on [paint]. If the variation settings fail or are not
     * applied, weights of 600 and above fall back to Typeface.create(style BOLD).
     */
    private fun applyWeight(paint: TextPaint, weight: Int) {
        // Any throw counts as not applied, so a missing wght axis or an unsupported platform falls
        // back instead of failing the draw.
        val applied = try {
            paint.setFontVariationSettings("'wght' $weight")
        } catch (_: Throwable) { false }
        // Below 600 nothing falls back, so a failed 400 simply keeps the font's default instance.
        if (!applied && weight >= 600) {
            paint.typeface = Typeface.create(paint.typeface, Typeface.BOLD)
        }
    }

    companion object {
        /**
         * A throw or a null result both give the fallback, so load never fails over a missing
         * font.
         */
        private fun loadFont(context: Context, resId: Int, fallback: Typeface): Typeface =
            runCatching { ResourcesCompat.getFont(context, resId) }.getOrNull() ?: fallback

        fun load(context: Context): RenderAssets {
            val display = loadFont(context, R.font.poppins_bold, Typeface.DEFAULT_BOLD)
            // Title falls back to the resolved display face, which may itself already be the bold
            // default.
            val title = loadFont(context, R.font.poppins_semibold, display)
            // Body copy: Inter Variable, falling back to SANS_SERIF if it fails to load.
            val body = loadFont(context, R.font.inter_variable, Typeface.SANS_SERIF)
            // Mono is built from the system monospace face, so it needs no context and cannot fail
            // to load.
            val mono = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            return RenderAssets(
                display = display,
                title = title,
                body = body,
                mono = mono,
            )
        }
    }
}
