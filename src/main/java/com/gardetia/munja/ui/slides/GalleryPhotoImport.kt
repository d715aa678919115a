/*
 * Wraps a context and the picked gallery URIs as a suspend no-argument function that produces
 * photo shots when invoked.
 */
package com.gardetia.munja.ui.slides

import android.content.Context
import android.net.Uri
import com.gardetia.munja.ui.notes.PhotoShot
import com.gardetia.munja.ui.notes.importPicked

/** Import the picked gallery photos as shots. */
internal class GalleryPhotoImport(
    private val context: Context,
    private val uris: List<Uri>,
) : suspend () -> List<PhotoShot> {
    /**
     * Building the object does no work, so importPicked only runs when a caller invokes it.
     */
    override suspend fun invoke(): List<PhotoShot> = importPicked(context, uris)
}
