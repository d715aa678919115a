package com.gardetia.munja.ui.notes.render

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import com.gardetia.munja.core.notes.LaidOutPage
import com.gardetia.munja.core.notes.NotePage
import com.gardetia.munja.core.notes.NotePageLayoutEngine

/**
 * Composable that renders one notes page. The [NotePage] and its [LaidOutPage]
 * come in as data; by default the layout is computed from the page and remembered.
 * The renderer is remembered per [android.content.Context] (it loads the bundled fonts).
 *
 * The page's natural size is A4 points (595 × 842). The composable reserves A4's
 * exact aspect ratio, then draws the page into that box, scaling the canvas uniformly
 * by the smaller of width ÷ 595pt and height ÷ 842pt so the content keeps its point
 * geometry at any on-screen size.
 */
@Composable
fun rememberNotePageRenderer(): NotePageRenderer {
    val context = LocalContext.current
    // Keyed on the context, so a new context gives a new renderer and reloads the fonts; the same
    // context reuses the cached paints.
    return remember(context) { NotePageRenderer(RenderAssets.load(context)) }
}

/**
 * Passing laidOutPage explicitly skips the default layout, which otherwise reruns only when page
 * or renderer changes.
 */
@Composable
fun NotePageCanvas(
    page: NotePage,
    pageCount: Int,
    modifier: Modifier = Modifier,
    renderer: NotePageRenderer = rememberNotePageRenderer(),
    laidOutPage: LaidOutPage = remember(page, renderer) { renderer.layout(page) },
) {
    Box(
        modifier = modifier
            // A4 portrait aspect ratio (595 × 842 pt) so the box is exactly the page
            // shape; the canvas content then draws into it with a uniform scale.
            .aspectRatio(NotePageLayoutEngine.PAGE_W / NotePageLayoutEngine.PAGE_H)
            .drawBehind {
                // Drawing uses the platform canvas because the renderer works on
                // android.graphics.Canvas in page points.
                drawIntoCanvas { pageCanvas ->
                    val native = pageCanvas.nativeCanvas
                    // Uniform draw-area → page points scale (the box is A4's aspect).
                    val scale = minOf(size.width / NotePageLayoutEngine.PAGE_W, size.height / NotePageLayoutEngine.PAGE_H)
                    // Saving before scaling and restoring to that count afterwards keeps the scale
                    // from leaking into later drawBehind content, even if the renderer leaves its
                    // own saves unbalanced.
                    val saveCount = native.save()
                    // With the aspect ratio fixed the two ratios match, so a 297.5 px wide box
                    // gives scale 0.5 on both axes.
                    native.scale(scale, scale)
                    renderer.draw(native, page, laidOutPage, pageCount)
                    native.restoreToCount(saveCount)
                }
            },
    )
}
