package com.gardetia.munja.ui.slides.render

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext

import com.gardetia.munja.core.slides.Slide
import com.gardetia.munja.core.slides.SlideReveal
import com.gardetia.munja.core.slides.layout.LaidOutSlide
import com.gardetia.munja.core.slides.layout.SlideContext
import com.gardetia.munja.core.slides.layout.SlideLayoutEngine
import com.gardetia.munja.ui.notes.render.RenderAssets

/**
 * Draws one [slide]. The draw closure replays its laid-out layers over a 960×540
 * space scaled to fit, with the current [reveal] / [context] folded in.
 *
 * @param laidOutSlide a pre-laid-out layer stream — recomputed only when the slide,
 *   context or canvas changes.
 */
@Composable
fun SlideSurface(
    slide: Slide,
    modifier: Modifier = Modifier,
    reveal: SlideReveal = SlideReveal(),
    context: SlideContext = SlideContext(),
    timerSecondsLeft: Int? = null,
    canvas: SlideCanvas = rememberSlideCanvas(),
    laidOutSlide: LaidOutSlide = remember(slide, context, canvas) { canvas.layout(slide, context) },
) {
    Box(
        modifier
            .aspectRatio(SLIDE_ASPECT)
            .drawBehind {
                // Drawing goes through the platform canvas because SlideCanvas draws on
                // android.graphics.Canvas.
                val native = drawContext.canvas.nativeCanvas
                // The smaller ratio fits the 960×540 design space without cropping; with
                // aspectRatio(16:9) both ratios normally agree, e.g. a 1920×1080 box gives scale
                // 2.
                val scale = minOf(size.width / SlideLayoutEngine.SLIDE_W, size.height / SlideLayoutEngine.SLIDE_H)
                // Restoring to the saved count undoes the scale even if the draw leaves extra
                // saves unbalanced.
                val save = native.save()
                native.scale(scale, scale)
                canvas.draw(native, laidOutSlide, reveal, context, timerSecondsLeft)
                native.restoreToCount(save)
            },
    )
}

/** A [SlideCanvas] over the loaded render assets, remembered per context. */
@Composable
fun rememberSlideCanvas(): SlideCanvas {
    val context = LocalContext.current
    // Keyed on the context so assets load once per Context rather than on every recomposition.
    return remember(context) { SlideCanvas(RenderAssets.load(context)) }
}

/** 16:9. */
private const val SLIDE_ASPECT = 16f / 9f
