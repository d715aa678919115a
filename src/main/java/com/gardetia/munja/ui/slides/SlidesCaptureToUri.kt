package com.gardetia.munja.ui.slides

import androidx.activity.result.contract.ActivityResultContracts

/** The camera contract for Slides photos: the camera writes into the given Uri and reports whether it did. */
class SlidesCaptureToUri : ActivityResultContracts.TakePicture()
