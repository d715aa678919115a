package com.gardetia.munja.ui.notes

import android.content.Context
import android.net.Uri

/** Imports the photos picked from the gallery. */
internal suspend fun galleryImport(context: Context, uris: List<Uri>): List<PhotoShot> =
    importPicked(context, uris)
