package com.gardetia.munja.ui.notes.export

import android.content.ContentValues
import android.content.Context
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore

import com.gardetia.munja.core.notes.NoteSet
import com.gardetia.munja.ui.notes.render.NotePageRenderer
import com.gardetia.munja.ui.notes.render.RenderAssets

import java.io.IOException
import java.io.OutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Turns a [NoteSet] into a PDF through the Android [PdfDocument] API. Pages render in
 * `NotePage.index` order, each drawn with [NotePageRenderer].
 *
 *  • [export]   — saves the PDF into the Downloads folder via MediaStore.
 *  • [writeTo]  — streams the PDF to a caller-provided destination.
 */
object NotesPdfExporter {

    private const val MIME = "application/pdf"
    private const val MAX_NAME = 80
    private const val ILLEGAL = ""
    private val WHITESPACE = Regex("")
    /** The Downloads subfolder exported PDFs are filed under. */
    const val FOLDER = "Munja Notes"

    /**
     * Render [set] into a new PDF in the Downloads ([FOLDER]) folder and return its
     * `content://` Uri, or null if there's nothing to draw (no pages) or the save fails.
     */
    suspend fun export(context: Context, set: NoteSet): Uri? = withContext(Dispatchers.IO) {
        if (set.pages.isEmpty()) return@withContext null
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileNameFor(set))
            put(MediaStore.Downloads.MIME_TYPE, MIME)
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/$FOLDER")
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val uri = runCatching { resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) }
            .getOrNull() ?: return@withContext null
        val ok = runCatching {
            resolver.openOutputStream(uri)?.use { render(context, set, it, positions = null) } ?: false
        }.getOrDefault(false)
        if (!ok) {
            runCatching { resolver.delete(uri, null, null) } // don't leave a half-written pending row
            return@withContext null
        }
        runCatching { resolver.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null) }
        uri
    }

    /**
     * Stream [set] as a PDF to the caller-provided [out].
     *
     * @param positions which 0-based pages to export — `null` (the default) exports every page.
     *   Out-of-range positions are dropped. Pages draw in ascending page order.
     */
    suspend fun writeTo(context: Context, set: NoteSet, out: OutputStream, positions: List<Int>? = null): Boolean =
        withContext(Dispatchers.IO) {
            runCatching { render(context, set, out, positions) }.getOrDefault(false)
        }

    /**
     * A filesystem-safe "<Title>.pdf" from the set's title, falling back to "Munja Notes.pdf"
     * when the cleaned title is blank.
     */
    fun fileNameFor(set: NoteSet): String {
        val cleaned = buildString { for (c in set.title) append(if (c.isISOControl() || c in ILLEGAL) ' ' else c) }
            .replace(WHITESPACE, " ").trim().trimEnd(*charArrayOf()).trim().take(MAX_NAME).trim()
            .trimEnd(*charArrayOf()).trim()
        return (cleaned.ifBlank { "Munja Notes" }) + ".pdf"
    }

    // --- Rendering --------------------------------------------------------------

    /**
     * Draw the requested pages into [out]. `positions` are 0-based positions (null = all); values
     * outside `0…pages.lastIndex` are dropped. Returns false when there is nothing to draw.
     */
    @Throws(IOException::class)
    internal fun render(context: Context, set: NoteSet, out: OutputStream, positions: List<Int>?): Boolean {
        val pages = set.pages.sortedBy { it.index }
        if (pages.isEmpty()) return false
        val requested = positions ?: pages.indices.toList()
        val wanted = requested
            .filter { it in pages.indices }.sorted()
        if (wanted.isEmpty()) return false
        val renderer = NotePageRenderer(RenderAssets.load(context))

        val doc = PdfDocument()
        try {
            // One drawn PDF page per `NotePage`.
            wanted.forEach { i ->
                val page = pages[i]
                // The page number is the 1-based position in the sorted pages, so a subset
                // export keeps each page's original number.
                val info = PdfDocument.PageInfo.Builder(595, 842, i + 1).create()
                val pdfPage = doc.startPage(info)
                renderer.draw(pdfPage.canvas, page, renderer.layout(page), pages.size)
                doc.finishPage(pdfPage)
            }
            doc.writeTo(out)
            return true
        } finally {
            doc.close()
        }
    }

}
