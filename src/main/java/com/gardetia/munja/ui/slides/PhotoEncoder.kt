/*
 * A stateless suspend function object that turns a list of photo shots into NotePhoto values.
 */
package com.gardetia.munja.ui.slides

import com.gardetia.munja.core.notes.NotePhoto
import com.gardetia.munja.ui.notes.PhotoShot
import com.gardetia.munja.ui.notes.encodePhotos

/** Encode shots to NotePhoto via [encodePhotos]. */
internal class PhotoEncoder : suspend (List<PhotoShot>) -> List<NotePhoto> {
    /**
     * Passes the list straight to encodePhotos and returns its result.
     */
    override suspend fun invoke(shots: List<PhotoShot>): List<NotePhoto> = encodePhotos(shots)
}
