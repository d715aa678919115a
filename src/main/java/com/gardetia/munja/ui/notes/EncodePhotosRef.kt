package com.gardetia.munja.ui.notes

import com.gardetia.munja.core.notes.NotePhoto

/** Suspending reference to [encodePhotos], used by the photo review overlay. */
internal object EncodePhotosRef : suspend (List<PhotoShot>) -> List<NotePhoto> {
    /**
     * Kept as a named object so the overlay can hold a single suspend function value that defers
     * to encodePhotos.
     */
    override suspend fun invoke(shots: List<PhotoShot>): List<NotePhoto> =
        encodePhotos(shots)
}
