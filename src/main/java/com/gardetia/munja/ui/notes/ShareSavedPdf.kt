/*
 * Exports the note set to PDF and hands the resulting URI to startSend; returns null on success,
 * otherwise a message for whichever step failed.
 */
package com.gardetia.munja.ui.notes

import android.content.Context
import com.gardetia.munja.core.notes.NoteSet
import com.gardetia.munja.ui.notes.export.NotesPdfExporter

private suspend fun shareSavedPdf(appContext: Context, set: NoteSet, context: Context): String? {
    val uri = NotesPdfExporter.export(appContext, set)
        ?: return "Couldn't save the PDF just now."
    val sent = startSend(context, uri, set)
    return if (sent) null else "Couldn't open the share options."
}
