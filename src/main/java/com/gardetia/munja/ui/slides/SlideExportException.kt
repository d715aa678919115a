package com.gardetia.munja.ui.slides

/** A share or export step that could not make its file; [SlidesViewModel.runShare] shows it as a failed state. */
class SlideExportException(message: String) : Exception(message)
