package com.gardetia.munja.ui.slides.export

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import com.gardetia.munja.core.slides.SlideDeck
import java.io.OutputStream

/**
 * Sends the lesson plan to the system print dialog as one job.
 *
 * @return true when the plan has pages and a job was submitted,
 *   false otherwise.
 */
fun printLessonPlan(
    context: Context,
    deck: SlideDeck,
): Boolean {
    // The plan is laid out once here only to count its pages, which the adapter needs before any
    // writing starts.
    val pageCount = LessonPlanExporter.pages(context, deck).size
    if (pageCount <= 0) return false
    return startPrint(
        context = context,
        jobName = LessonPlanExporter.fileNameFor(deck).removeSuffix(".pdf"),
        attributes = a4(),
        pageCount = pageCount,
    ) { output, selection ->
        LessonPlanExporter.writeTo(context.applicationContext, deck, output, selection)
    }
}

/**
 * Prints the learner handouts on A4.
 *
 * @return true when the deck can be exported as a handout and a job was
 *   submitted, false otherwise.
 */
fun printHandout(
    context: Context,
    deck: SlideDeck,
): Boolean {
    // A handout is always one page, so no page selection is passed to the writer.
    if (!HandoutExporter.canExport(deck)) return false
    return startPrint(
        context = context,
        jobName = HandoutExporter.fileNameFor(deck).removeSuffix(".pdf"),
        attributes = a4(),
        pageCount = 1,
    ) { output, _ ->
        HandoutExporter.writeTo(context.applicationContext, deck, output)
    }
}

/**
 * Prints the slides themselves on a 16:9 slide stock without margins.
 *
 * @return true when the deck has slides and a job was submitted.
 */
fun printDeck(
    context: Context,
    deck: SlideDeck,
): Boolean {
    val pageCount = SlidesPdfExporter.pageCount(deck)
    if (pageCount <= 0) return false
    return startPrint(
        context = context,
        jobName = SlidesPdfExporter.fileNameFor(deck).removeSuffix(".pdf"),
        attributes = slideStock(),
        pageCount = pageCount,
    ) { output, selection ->
        SlidesPdfExporter.writeTo(context.applicationContext, deck, output, selection)
    }
}

/**
 * Zero minimum margins let the exporter's own layout decide the printable area.
 */
private fun a4(): PrintAttributes =
    PrintAttributes
        .Builder()
        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
        .setResolution(PrintAttributes.Resolution("munja-a4", "A4", 300, 300))
        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
        .build()

/**
 * Media sizes are in thousandths of an inch: 13,333 by 7,500 is about 13.33 by 7.5 inches, a 16:9
 * ratio.
 */
private fun slideStock(): PrintAttributes =
    PrintAttributes
        .Builder()
        .setMediaSize(PrintAttributes.MediaSize("munja-slide-16-9", "Slide 16:9", 13_333, 7_500))
        .setResolution(PrintAttributes.Resolution("munja-slide", "Slide", 300, 300))
        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
        .build()

/**
 * Asks for the print service and submits the job.
 *
 * Returns false when there is no print service or submitting the job
 * fails.
 */
private fun startPrint(
    context: Context,
    jobName: String,
    attributes: PrintAttributes,
    pageCount: Int,
    write: suspend (OutputStream, List<Int>) -> Boolean,
): Boolean {
    // A missing print service is treated like a failed submission rather than an error.
    val manager = context.getSystemService(Context.PRINT_SERVICE) as? PrintManager ?: return false
    // Any exception from the print call turns into false, so callers never see it thrown.
    return runCatching {
        manager.print(
            jobName,
            SlidesPrintAdapter(
                jobName = jobName,
                pageCount = pageCount,
                write = write,
            ),
            attributes,
        )
        // True means the job was handed to the dialog, not that anything was printed.
        true
    }.getOrDefault(false)
}
