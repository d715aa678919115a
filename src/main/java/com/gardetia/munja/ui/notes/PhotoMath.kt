package com.gardetia.munja.ui.notes

import kotlin.math.roundToInt

/**
 * Pure, headless photo heuristics. Everything here is plain Kotlin over
 * platform-free inputs (luma rasters, EXIF tags, dimensions): no `android.*`,
 * no Compose.
 */
object PhotoMath {
    // ── EXIF orientation values (android.media.ExifInterface.ORIENTATION_*) ──

    const val ORIENTATION_NORMAL: Int = 1
    /**
     * The values match the EXIF tag, so the platform constants need not be imported here.
     */
    const val ORIENTATION_FLIP_HORIZONTAL: Int = 2
    const val ORIENTATION_ROTATE_180: Int = 3
    const val ORIENTATION_FLIP_VERTICAL: Int = 4
    const val ORIENTATION_TRANSPOSE: Int = 5
    const val ORIENTATION_ROTATE_90: Int = 6
    const val ORIENTATION_TRANSVERSE: Int = 7
    const val ORIENTATION_ROTATE_270: Int = 8

    /** Default longest edge; never upscaled. */
    const val MAX_EDGE: Int = 1280

    /** JPEG quality for the downscaled asset file. */
    const val JPEG_QUALITY: Int = 80

    // ——————————————————————————————————————————
    // Geometry
    // ——————————————————————————————————————————

    /** Clockwise rotation (0/90/180/270) that makes the image upright. */
    fun rotationFor(orientation: Int): Int = when (orientation) {
        // Transverse and transpose share the turn of their unmirrored neighbour; the mirror comes
        // from isMirrored.
        ORIENTATION_ROTATE_90, ORIENTATION_TRANSVERSE -> 90
        ORIENTATION_ROTATE_180, ORIENTATION_FLIP_VERTICAL -> 180
        ORIENTATION_TRANSPOSE, ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }

    /** True for the orientations that mirror the image. */
    fun isMirrored(orientation: Int): Boolean = when (orientation) {
        ORIENTATION_FLIP_HORIZONTAL, ORIENTATION_TRANSVERSE,
        ORIENTATION_FLIP_VERTICAL, ORIENTATION_TRANSPOSE -> true
        else -> false
    }

    /** Normalised clockwise rotation in [0, 360). */
    fun normalise(degrees: Int): Int = ((degrees % 360) + 360) % 360

    /**
     * The largest power-of-two `inSampleSize` that keeps the decode bound
     * at or above [maxEdge] on its longest side — i.e. the cheapest valid
     * subsample before the exact [fit] scale runs. Never returns < 1.
     */
    fun sampleSize(width: Int, height: Int, maxEdge: Int = MAX_EDGE): Int {
        var size = 1
        if (width <= 0 || height <= 0 || maxEdge <= 0) return size
        // Halves only while the next halving still leaves the longest side at or above maxEdge;
        // 4000 wide at 1280 gives 2, since 4000/4 is below 1280.
        while ((maxOf(width, height) / (size * 2)) >= maxEdge) size *= 2
        return size
    }

    /**
     * Bounds that fit ([width]×[height]) inside a `maxEdge` square while
     * preserving aspect ratio. Images already within bounds pass through
     * untouched — this function never scales up.
     */
    fun fit(width: Int, height: Int, maxEdge: Int = MAX_EDGE): PhotoSize {
        // Non-positive sizes are clamped to at least 1 rather than scaled.
        if (width <= 0 || height <= 0) return PhotoSize(maxOf(width, 1), maxOf(height, 1))
        val longest = maxOf(width, height)
        if (longest <= maxEdge) return PhotoSize(width, height)
        // 4000×3000 at 1280 scales by 0.32 to 1280×960.
        val scale = maxEdge.toFloat() / longest
        return PhotoSize(
            width = (width * scale).roundToInt().coerceAtLeast(1),
            height = (height * scale).roundToInt().coerceAtLeast(1),
        )
    }

    // ——————————————————————————————————————————
    // Readability heuristics
    // ——————————————————————————————————————————

    /** Perceptual luminance in 0f..1f for an opaque ARGB pixel. */
    fun luma(r: Int, g: Int, b: Int): Float =
        (0.299f * r + 0.587f * g + 0.114f * b) / 255f

    /**
     * Variance of a 4-neighbour Laplacian over a [width]×[height]
     * row-major luma raster — the classic focus-measure operator.
     * Higher = more high-frequency detail = sharper.
     */
    fun focusScore(luma: FloatArray, width: Int, height: Int): Float {
        // Rasters too small for an interior pixel, or shorter than width×height, score as
        // perfectly sharp so they are never flagged as blur.
        if (width < 3 || height < 3 || luma.size < width * height) return Float.MAX_VALUE
        var sum = 0.0
        var sumSq = 0.0
        var n = 0
        for (y in 1 until height - 1) {
            for (x in 1 until width - 1) {
                val i = y * width + x
                // Each interior pixel weighs four times itself against its left, right, upper and
                // lower neighbours; a flat area gives 0.
                val lap = (
                    4f * luma[i] -
                        luma[i - 1] - luma[i + 1] -
                        luma[i - width] - luma[i + width]
                    ).toDouble()
                sum += lap
                sumSq += lap * lap
                n++
            }
        }
        if (n == 0) return Float.MAX_VALUE
        val mean = sum / n
        // Variance as E[x²] − mean², taken in Double to limit cancellation over large rasters.
        val variance = (sumSq / n) - mean * mean
        return variance.toFloat()
    }

    /** Mean-luma bounds outside which a page counts as too dark or too bright. */
    const val MIN_LUMA: Float = 0.22f

    /**
     * Paired with MIN_LUMA; both compare against mean luma in 0f..1f.
     */
    const val MAX_LUMA: Float = 0.94f

    /** Below this [focusScore], the page reads as blur. */
    const val MIN_FOCUS: Float = 0.0012f

    /** True when the page is too dark, too bright or blurred. */
    fun hardToRead(meanLuma: Float, focus: Float): Boolean =
        meanLuma < MIN_LUMA || meanLuma > MAX_LUMA || focus < MIN_FOCUS
}
