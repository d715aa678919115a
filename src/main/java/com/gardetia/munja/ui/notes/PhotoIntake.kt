package com.gardetia.munja.ui.notes

/** Callback bundle for launching photo intake actions. */
class PhotoIntake(
    val takePhoto: () -> Unit,
    val pickFromGallery: () -> Unit,
)
