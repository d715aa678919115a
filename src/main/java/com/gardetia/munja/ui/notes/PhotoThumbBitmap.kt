package com.gardetia.munja.ui.notes

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

/** Decodes a small, rotated thumbnail of [shot], or null when it can't be read. */
internal fun photoThumbBitmap(shot: PhotoShot): ImageBitmap? =
    decodeShot(File(shot.path), shot.rotationDeg, 480)?.asImageBitmap()
