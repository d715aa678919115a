/*
 * Feeds a NoteSet to Android's print framework. onLayout reports a single document whose page
 * count is the set's page count. onWrite turns the requested page ranges into a selection and
 * writes that selection as PDF into the print service's file descriptor from a coroutine. It then
 * reports either the pages written or a failure. The coroutine scope lives as long as the adapter
 * and is cancelled in onFinish, which the framework calls once printing is over.
 */
package com.gardetia.munja.ui.notes

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import com.gardetia.munja.core.notes.NoteSet
import com.gardetia.munja.core.notes.PrintRanges
import com.gardetia.munja.ui.notes.export.NotesPdfExporter
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Streams the set through the system print service via [NotesPdfExporter]. */
internal class NotesPrintAdapter(
    private val context: Context,
    private val set: NoteSet,
    private val jobName: String,
) : PrintDocumentAdapter() {

    /**
     * SupervisorJob keeps one failed write from cancelling the scope. Dispatchers.Main runs the
     * write and its callbacks on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes?,
        cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback?,
        extras: Bundle?,
    ) {
        // A layout already cancelled is reported as cancelled without building any info.
        if (cancellationSignal?.isCanceled == true) {
            callback?.onLayoutCancelled()
            return
        }
        val info = PrintDocumentInfo.Builder(jobName)
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .setPageCount(set.pages.size)
            .build()
        // The second argument tells the framework whether the layout changed. It is true whenever
        // the old and new attributes differ, for example when the paper size changes.
        callback?.onLayoutFinished(info, oldAttributes != newAttributes)
    }

    override fun onWrite(
        pages: Array<out PageRange>?,
        destination: ParcelFileDescriptor?,
        cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback?,
    ) {
        // With no destination descriptor there is nowhere to write, so the job fails at once.
        val fd = destination?.fileDescriptor
        if (fd == null) {
            callback?.onWriteFailed(null)
            return
        }
        val total = set.pages.size
        // A null pages array is treated as no ranges. That gives an empty selection, which fails
        // below.
        val selected = PrintRanges.pagesIn((pages ?: emptyArray()).map { it.start..it.end }, total)
        if (selected.isEmpty()) {
            callback?.onWriteFailed(null)
            return
        }
        val job = scope.launch {
            // Any exception from opening the stream or exporting becomes false, as does a false
            // result from writeTo. Both are reported as a failed write.
            val ok = runCatching {
                FileOutputStream(fd).use { NotesPdfExporter.writeTo(context, set, it, selected) }
            }.getOrDefault(false)
            if (ok) {
                // Report what was written: ALL_PAGES for the whole set, the rendered runs for a selection.
                val written = if (PrintRanges.isWholeDocument(selected, total)) {
                    arrayOf(PageRange.ALL_PAGES)
                } else {
                    PrintRanges.runsOf(selected).map { PageRange(it.first, it.last) }.toTypedArray()
                }
                callback?.onWriteFinished(written)
            } else {
                callback?.onWriteFailed(null)
            }
        }
        // The listener is registered after launch. Cancelling stops the write coroutine and
        // reports the job as cancelled.
        cancellationSignal?.setOnCancelListener {
            job.cancel()
            callback?.onWriteCancelled()
        }
    }

    override fun onFinish() {
        // After this the scope accepts no new launches, so the adapter must not be reused for
        // another write.
        scope.cancel()
    }
}
