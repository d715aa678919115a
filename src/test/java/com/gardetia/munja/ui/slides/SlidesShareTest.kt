/*
 * Drives the board's share menu end to end under Robolectric and checks each result. The file
 * supplies an in-memory Downloads provider and shadows for PdfDocument and PrintManager, which
 * PresentJobsTest reuses. The test saves the deck as a PDF and checks the Downloads row and file.
 * It then queues two print jobs, lays out and writes each through the print helper, and checks the
 * chooser's send intent. The provider must be registered before the kit opens, so the app's
 * MediaStore writes reach it.
 */
package com.gardetia.munja.ui.slides

import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import com.gardetia.munja.testing.RegisterComposeHost
import com.gardetia.munja.ui.slides.export.LessonPlanExporter
import com.gardetia.munja.ui.slides.export.SlideDocument
import java.io.File
import java.io.OutputStream
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Downloads as MediaStore keeps them: rows in memory, each file in a temp folder. */
class DownloadsProvider : ContentProvider() {
    /**
     * Rows keyed by their numeric id. Each row's file sits in the temp folder, named after that
     * id.
     */
    val rows = mutableMapOf<Long, ContentValues>()
    private val dir = Files.createTempDirectory("downloads").toFile()
    fun file(uri: Uri) = File(dir, "${ContentUris.parseId(uri)}")
    override fun onCreate() = true
    /**
     * The new id is the row count plus one, so the first insert gets id 1 and the second gets id
     * 2. The send check expects the second of these.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, rows.size + 1L).also { rows[rows.size + 1L] = ContentValues(values) }
    /**
     * Merges the new values into the stored row; this is how IS_PENDING becomes the 0 the test
     * checks. An unknown id changes nothing and returns 0.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) =
        rows[ContentUris.parseId(uri)]?.let { it.putAll(values); 1 } ?: 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (rows.remove(ContentUris.parseId(uri)) != null) 1 else 0
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    /**
     * No cursor is ever given, so lookups through this provider find nothing.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun getType(uri: Uri): String? = null
}

/** The platform's PDF writer, which Robolectric lacks: pages draw on bitmaps, the file lists their sizes. */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    /**
     * One entry per finished page, as "number:widthxheight".
     */
    private val pages = mutableListOf<String>()

    /**
     * Does nothing, so no native document is ever created.
     */
    @Implementation
    fun __constructor__() = Unit

    /**
     * Builds a Page through its non-public constructor by reflection. The page gets a Canvas over
     * a bitmap of the page's size, so the exporters' drawing code really runs.
     */
    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page =
        PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }
            .newInstance(Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)), info)

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        pages += "${page.info.pageNumber}:${page.info.pageWidth}x${page.info.pageHeight}"
    }

    @Implementation
    fun writeTo(out: OutputStream) = out.write("%PDF ${pages.joinToString(" ")}".toByteArray())

    @Implementation
    fun close() = Unit
}

/** The print service: jobs are kept for the test to lay out and write. */
@Implements(PrintManager::class)
class ShadowPrints {
    /**
     * Only records the job name and adapter and returns no PrintJob. Nothing is laid out until the
     * test calls print on the adapter.
     */
    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        jobs += name to adapter
        return null
    }

    companion object {
        /**
         * Lives in the companion, so jobs from earlier tests stay unless a test clears the list.
         */
        val jobs = mutableListOf<Pair<String, PrintDocumentAdapter>>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land", shadows = [ShadowPdfDocument::class, ShadowPrints::class])
class SlidesShareTest {
    private val compose = createComposeRule()

    /**
     * RegisterComposeHost wraps the compose rule, so it is set up before it and torn down after
     * it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(RegisterComposeHost()).around(compose)

    /** Lays out and writes a print job the way the print dialog does; returns its page count and file. */
    private fun SlidesScreenKit.print(adapter: PrintDocumentAdapter): Pair<Int, String> {
        // Stays -1 if the adapter never reports a finished layout.
        var pages = -1
        // Passes null for the old attributes, the cancellation signal and the extras; the callback
        // keeps only the page count.
        adapter.onLayout(null, PrintAttributes.Builder().build(), null, object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) { pages = info.pageCount }
        }, null)
        val file = File.createTempFile("print", ".pdf")
        var written = false
        val out = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
        // The adapter may finish writing on a later main-looper turn, so await runs the looper
        // until onWriteFinished sets the flag.
        adapter.onWrite(arrayOf(PageRange.ALL_PAGES), out, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
            override fun onWriteFinished(done: Array<out PageRange>) { written = true }
        })
        await { written }
        // The descriptor is closed before the file is read back.
        out.close()
        return pages to file.readText()
    }

    @Test
    fun savesTheDeckPdfPrintsThePlanAndHandoutAndSends() {
        // Registered under MediaStore's authority, so the app's inserts into MediaStore.Downloads
        // land in this provider.
        val downloads = Robolectric.setupContentProvider(DownloadsProvider::class.java, MediaStore.AUTHORITY)
        val kit = SlidesScreenKit(compose).open()
        val deck = kit.deck("Weather")
        val slides = SlideDocument.slidesOf(deck).size
        // The second 44 dp icon button, counted top to bottom and then left to right, opens the
        // share menu; the later steps reopen it the same way.
        kit.tapIcon(44, 1)
        kit.tap("Save the deck (PDF)")
        kit.await { kit.vm.notice.value != null }
        assertEquals(SAVED_DECK_NOTICE, kit.vm.notice.value)
        val saved = downloads.rows.entries.single()
        // IS_PENDING is 0 because publishing clears it through update once the bytes are written.
        assertEquals(listOf("Download/Munja Slides", 0, "application/pdf"), listOf(saved.value.getAsString(MediaStore.Downloads.RELATIVE_PATH),
            saved.value.getAsInteger(MediaStore.Downloads.IS_PENDING), saved.value.getAsString(MediaStore.Downloads.MIME_TYPE)))
        // Each deck card becomes one 960 by 540 page, so three cards would give "%PDF 1:960x540
        // 2:960x540 3:960x540".
        assertEquals("%PDF " + (1..slides).joinToString(" ") { "$it:960x540" }, downloads.file(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, saved.key)).readText())

        kit.tapIcon(44, 1)
        kit.tap("Print my lesson plan (A4)")
        kit.tapIcon(44, 1)
        kit.tap("Print a student handout (A4)")
        kit.await { ShadowPrints.jobs.size == 2 }
        // Jobs are in tap order, so the lesson plan comes first and the handout second.
        val (plan, handout) = ShadowPrints.jobs.map { kit.print(it.second) }
        val planPages = LessonPlanExporter.pages(ApplicationProvider.getApplicationContext(), deck).size
        // 595 by 842 points is A4. The plan has as many pages as LessonPlanExporter lays out for
        // the same deck.
        assertEquals(planPages to "%PDF " + (1..planPages).joinToString(" ") { "$it:595x842" }, plan)
        assertEquals(1 to "%PDF 1:595x842", handout)

        kit.tapIcon(44, 1)
        kit.tap("Send...")
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        kit.await { app.peekNextStartedActivity() != null }
        val chooser = app.nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The share sends the second Downloads row as the stream, wrapped in a chooser.
        assertEquals(Intent.ACTION_SEND to ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 2),
            send.action to send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }
}
