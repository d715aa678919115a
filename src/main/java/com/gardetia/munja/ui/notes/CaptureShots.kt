package com.gardetia.munja.ui.notes

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Builds the shot for a freshly captured photo on the IO dispatcher; empty when none could be made. */
internal suspend fun captureShots(platformPath: String): List<PhotoShot> =
    withContext(Dispatchers.IO) { shotFor(File(platformPath))?.let(::listOf) ?: emptyList() }
