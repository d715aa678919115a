package com.gardetia.munja.ui.slides

import com.gardetia.munja.ui.notes.PhotoShot
import com.gardetia.munja.ui.notes.shotFor
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Turn the captured photo file into a shot, on IO. */
internal class PhotoCapture(private val path: String) : suspend () -> List<PhotoShot> {
    /**
     * Building the shot touches the file system, so it runs on Dispatchers.IO instead of the
     * caller's dispatcher.
     */
    override suspend fun invoke(): List<PhotoShot> = withContext(Dispatchers.IO) {
        // A null from shotFor yields an empty list rather than a failure.
        listOfNotNull(shotFor(File(path)))
    }
}
