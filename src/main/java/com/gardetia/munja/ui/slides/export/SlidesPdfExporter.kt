package com.gardetia.munja.ui.slides.export

import android.content.Context
import android.graphics.pdf.PdfDocument
import android.net.Uri
import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.ui.notes.render.RenderAssets
import com.gardetia.munja.ui.slides.render.SlideCanvas
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Writes (or streams) a deck's PDF; all shape and naming decisions live in [SlideDocument]. */
object SlidesPdfExporter {

    /** Folder name for exported decks. */
    const val FOLDER = SlideDocument.FOLDER

    /**
     * Render [deck] to a PDF saved through [PdfSink]. Null when there is
     * nothing exportable.
     */
    suspend fun export(context: Context, deck: SlideDeck): Uri? {
        if (SlideDocument.slidesOf(deck).isEmpty()) return null
        return PdfSink.save(context, fileNameFor(deck)) { out -> render(context, deck, out, null) }
    }

    /**
     * Render the slides at [positions] (the print job's page ranges, slide
     * positions in deck order) into [out] for the print framework. The same
     * [SlideDocument] decisions and the same [SlideCanvas] drawing as
     * [export]; only the sink differs. False when rendering fails.
     */
    suspend fun writeTo(
        context: Context,
        deck: SlideDeck,
        out: OutputStream,
        positions: List<Int>? = null,
    ): Boolean = withContext(Dispatchers.IO) {
        runCatching { render(context, deck, out, positions) }.getOrDefault(false)
    }

    fun pageCount(deck: SlideDeck): Int = SlideDocument.slidesOf(deck).size

    fun fileNameFor(deck: SlideDeck): String = SlideDocument.fileName(deck.title)

    fun render(
        context: Context,
        deck: SlideDeck,
        out: OutputStream,
        positions: List<Int>?,
    ): Boolean {
        val slides = SlideDocument.slidesOf(deck)
        if (slides.isEmpty()) return false
        val chosen = (positions ?: slides.indices.toList())
            .filter { it in slides.indices }
            .sorted()
        if (chosen.isEmpty()) return false

        val canvas = SlideCanvas(RenderAssets.load(context))
        val ctx = SlideDocument.contextOf(deck)
        val document = PdfDocument()
        try {
            chosen.forEach { position ->
                val slide = slides[position]
                // One 960x540 page per slide, numbered by its deck position.
                val page = document.startPage(
                    PdfDocument.PageInfo.Builder(
                        960,
                        540,
                        position + 1,
                    ).create(),
                )
                val tree = canvas.layout(slide, ctx)
                canvas.draw(page.canvas, tree, context = ctx)
                document.finishPage(page)
            }
            document.writeTo(out)
        } finally {
            document.close()
        }
        return true
    }
}
