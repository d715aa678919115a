/*
 * Saves whether the pace band is hidden through PresentPrefs.
 */
package com.gardetia.munja.ui.slides.present

private suspend fun setHidePace(
    prefs: PresentPrefs,
    hidden: Boolean,
) {
    prefs.setHidePaceBand(hidden)
}
