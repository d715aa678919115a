/*
 * Exports the note set to PDF and returns either a success message or a failure message.
 */
package com.gardetia.munja.ui.notes

import android.content.Context
import com.gardetia.munja.core.notes.NoteSet
import com.gardetia.munja.ui.notes.export.NotesPdfExporter

private suspend fun savePdfMessage(appContext: Context, set: NoteSet): String {
    // A null result from the exporter counts as a failure.
    return if (NotesPdfExporter.export(appContext, set) != null) {
        "Saved. Downloads \u203a Munja Notes"
    } else {
        "Couldn't save the PDF just now."
    }
}
