package com.gardetia.munja.ui.slides.present

/** Progress of a save. */
internal enum class SaveState {
    /**
     * State before any save has started.
     */
    Idle,
    Saving,
    Saved,
    /**
     * Save ended in error.
     */
    Failed,
}
