package com.gardetia.munja.ui.slides.export

import android.content.Context
import android.graphics.pdf.PdfDocument
import android.net.Uri

import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.core.slides.layout.HandoutLayout
import com.gardetia.munja.core.slides.layout.LaidOutHandout
import com.gardetia.munja.ui.notes.render.RenderAssets
import com.gardetia.munja.ui.slides.render.PaperCanvas

import java.io.OutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One audience-facing page per deck, laid out by [HandoutLayout] and drawn
 * by [PaperCanvas].
 */
object HandoutExporter {

    /**
     * Matches the subfolder PdfSink writes into under Downloads.
     */
    const val FOLDER = "Munja Slides"

    /** The suffix the file name is built from. */
    const val SUFFIX = "handout"

    /** Pages in a handout. */
    const val PAGE_COUNT = 1

    /** Draws the handout as a single page; false when there is nothing to draw. */
    fun render(context: Context, deck: SlideDeck, out: OutputStream): Boolean {
        val slides = SlideDocument.slidesOf(deck)
        if (slides.isEmpty()) return false

        val canvas = PaperCanvas(RenderAssets.load(context))
        val layout = HandoutLayout.layout(slides, canvas.measure)
        // An empty layout would yield a blank page, so report nothing to draw instead.
        if (layout.sections.isEmpty()) return false

        // The document is closed by writeTheOnePage, on success or failure.
        val document = PdfDocument()
        document.writeTheOnePage(out, canvas, layout, deck)
        return true
    }

    /** Renders into an already open [out]put on the IO dispatcher; false on any
     * failure. */
    suspend fun writeTo(context: Context, deck: SlideDeck, out: OutputStream): Boolean =
        withContext(Dispatchers.IO) {
            // Any throw while rendering or writing becomes false, so callers see a single failure
            // signal.
            runCatching { render(context, deck, out) }.getOrDefault(false)
        }

    /** False when nothing is renderable: no cards, or a deck whose every card
     * is blank (the layout finds no source block). */
    fun canExport(deck: SlideDeck): Boolean =
        HandoutLayout.sourceBlocks(SlideDocument.slidesOf(deck)).isNotEmpty()

    suspend fun export(context: Context, deck: SlideDeck): Uri? {
        // Checks the same blank-card case render would reject, so no pending entry is created for
        // it.
        if (!canExport(deck)) return null
        return PdfSink.save(context, fileNameFor(deck)) { render(context, deck, it) }
    }

    fun fileNameFor(deck: SlideDeck): String =
        SlideDocument.fileName(deck.title, SUFFIX)

    /** Writes the single handout page to [out] and closes the document. */
    private fun PdfDocument.writeTheOnePage(
        out: OutputStream,
        canvas: PaperCanvas,
        layout: LaidOutHandout,
        deck: SlideDeck,
    ) {
        try {
            // A4 in PostScript points
            val page = startPage(PdfDocument.PageInfo.Builder(595, 842, 1).create())
            canvas.drawHandout(
                page.canvas,
                layout,
                SlideDocument.kickerOf(deck),
                deck.title,
                SlideDocument.contextOf(deck),
            )
            finishPage(page)
            // The page must be finished before writeTo, or the PDF would lack it.
            writeTo(out)
        } finally {
            // Closing in finally releases the document even when drawing or writing throws.
            close()
        }
    }
}
