/*
 * Connects a slide deck to the Android print framework. onLayout reports a fixed page count, and
 * onWrite turns the requested page ranges into page positions, runs the supplied write function on
 * a main-thread coroutine and reports the outcome through the callback. The adapter does no
 * drawing itself, so the pages match whatever write renders. onFinish cancels every job the
 * adapter started.
 */
package com.gardetia.munja.ui.slides.export

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import com.gardetia.munja.core.notes.PrintRanges
import java.io.FileOutputStream
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The print framework's view of a slide deck. Renders on demand through the
 * given [write], so printing and the PDF export draw the same pages.
 */
internal class SlidesPrintAdapter(
    private val jobName: String,
    val pageCount: Int,
    val write: suspend (OutputStream, List<Int>) -> Boolean,
) : PrintDocumentAdapter() {

    /**
     * SupervisorJob keeps one failed write from cancelling the scope, so later onWrite calls can
     * still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes?,
        cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback?,
        extras: Bundle?,
    ) {
        if (cancellationSignal?.isCanceled == true) {
            callback?.onLayoutCancelled()
            return
        }
        val info = PrintDocumentInfo.Builder(jobName)
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .setPageCount(pageCount)
            .build()
        // The page count never depends on the attributes, so any difference between old and new
        // attributes is simply reported as a changed layout.
        callback?.onLayoutFinished(info, oldAttributes != newAttributes)
    }

    override fun onWrite(
        pages: Array<out PageRange>?,
        destination: ParcelFileDescriptor?,
        cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback?,
    ) {
        val fd = destination?.fileDescriptor
        if (fd == null) {
            callback?.onWriteFailed(null)
            return
        }
        // A PageRange's start and end are zero-based and inclusive, and each one is copied into an
        // IntRange with the same bounds.
        val positions = PrintRanges.pagesIn(
            ranges = pages?.map { IntRange(it.start, it.end) } ?: emptyList(),
            pageCount = pageCount,
        )
        if (positions.isEmpty()) {
            callback?.onWriteFailed(null)
            return
        }

        // Any exception from opening the stream or from write counts as a failed write rather than
        // crashing the print job.
        val job = scope.launch {
            val ok = runCatching {
                FileOutputStream(fd).use { out -> write(out, positions) }
            }.getOrDefault(false)
            if (ok) {
                // The reported ranges come only from the positions handed to write.
                val rendered = if (PrintRanges.isWholeDocument(positions, pageCount)) {
                    arrayOf(PageRange.ALL_PAGES)
                } else {
                    PrintRanges.runsOf(positions)
                        .map { PageRange(it.first, it.last) }
                        .toTypedArray()
                }
                callback?.onWriteFinished(rendered)
            } else {
                callback?.onWriteFailed(null)
            }
        }
        // The listener is registered after launch, so a cancel that arrives at any point stops the
        // job.
        cancellationSignal?.setOnCancelListener {
            job.cancel()
            callback?.onWriteCancelled()
        }
    }

    override fun onFinish() {
        scope.cancel()
    }
}
