package com.gardetia.munja.ui.slides.export

import android.content.Context
import android.graphics.pdf.PdfDocument
import android.net.Uri

import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.core.slides.layout.LessonPlanLayout
import com.gardetia.munja.core.slides.layout.PlanPage
import com.gardetia.munja.core.slides.layout.SlideContext
import com.gardetia.munja.ui.notes.render.RenderAssets
import com.gardetia.munja.ui.slides.render.PaperCanvas

import java.io.OutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Exports a deck's lesson plan as a PDF, one page per plan page, laid out by
 * [LessonPlanLayout] and drawn by [PaperCanvas].
 */
object LessonPlanExporter {

    /**
     * Matches the subfolder PdfSink writes into under Downloads.
     */
    const val FOLDER = "Munja Slides"

    /** The suffix the file name is built from. */
    const val SUFFIX = "lesson plan"

    /**
     * Writes the selected plan pages (all of them when [positions] is null) to
     * [out] as A4 pages. Returns false when there is nothing to print.
     */
    fun render(
        context: Context,
        deck: SlideDeck,
        out: OutputStream,
        positions: List<Int>?,
    ): Boolean {
        val slides = SlideDocument.slidesOf(deck)
        if (slides.isEmpty()) return false

        val canvas = PaperCanvas(RenderAssets.load(context))
        val pages = LessonPlanLayout.layout(
            slides = slides,
            durationMinutes = deck.durationMinutes,
            spareSeconds = deck.spareSeconds,
            measure = canvas.measure,
        )
        if (pages.isEmpty()) return false
        // Every page by default; positions outside the plan are dropped and the
        // rest print in page order.
        val printed = (positions ?: pages.indices.toList())
            .filter { it in pages.indices }.sorted()
        // Every requested position fell outside the plan, so there is nothing to print.
        if (printed.isEmpty()) return false

        val slideContext = SlideDocument.contextOf(deck)
        // For example, "Kicker · 45 minutes · 1 card", pluralised only when the count is not one.
        val kicker = "${SlideDocument.kickerOf(deck)} · ${deck.durationMinutes} minutes · " +
            "${slides.size} card${if (slides.size == 1) "" else "s"}"
        writePages(out, canvas, pages, printed, kicker, deck, slideContext)
        return true
    }

    /** [render] into an already open [out]put on the IO dispatcher; false on
     * any failure. */
    suspend fun writeTo(
        context: Context,
        deck: SlideDeck,
        out: OutputStream,
        positions: List<Int>? = null,
    ): Boolean = withContext(Dispatchers.IO) {
        // Any throw while rendering or writing becomes false, so callers see a single failure
        // signal.
        runCatching { render(context, deck, out, positions) }.getOrDefault(false)
    }

    private fun writePages(
        out: OutputStream,
        canvas: PaperCanvas,
        pages: List<PlanPage>,
        printed: List<Int>,
        kicker: String,
        deck: SlideDeck,
        context: SlideContext,
    ) {
        val document = PdfDocument()
        // Closing in finally releases the document even when a page fails to draw or write.
        try {
            printed.forEach { position ->
                // Page numbers follow the full plan, so leaving pages out does
                // not renumber the rest.
                val number = position + 1
                // A4 in PostScript points
                val page = document.startPage(
                    PdfDocument.PageInfo.Builder(595, 842, number).create(),
                )
                // pages.size is passed so the page can show its number out of the whole plan, e.g.
                // 3 of 5 even when only page 3 prints.
                canvas.drawLessonPlanPage(
                    page.canvas, pages[position], kicker, deck.title, context, number, pages.size,
                )
                document.finishPage(page)
            }
            document.writeTo(out)
        } finally {
            document.close()
        }
    }

    /** The laid-out plan pages; empty when the deck has no cards. */
    fun pages(context: Context, deck: SlideDeck): List<PlanPage> =
        SlideDocument.slidesOf(deck).takeIf { it.isNotEmpty() }?.let {
            LessonPlanLayout.layout(
                slides = it,
                durationMinutes = deck.durationMinutes,
                spareSeconds = deck.spareSeconds,
                measure = PaperCanvas(RenderAssets.load(context)).measure,
            )
        }.orEmpty()

    fun fileNameFor(deck: SlideDeck): String =
        SlideDocument.fileName(deck.title, SUFFIX)

    /** Saves the whole lesson plan to Downloads/Munja Slides. */
    suspend fun export(context: Context, deck: SlideDeck): Uri? {
        // Only the empty deck is screened here; an empty layout still makes render return false
        // and the entry is discarded.
        if (SlideDocument.slidesOf(deck).isEmpty()) return null
        // A null selection prints every plan page.
        return PdfSink.save(context, fileNameFor(deck)) { render(context, deck, it, null) }
    }
}
