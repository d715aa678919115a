/*
 * Waits STRIP_AUTO_HIDE_MS and then closes the strip through closeStrip. Because delay is
 * cancellable, cancelling the caller first leaves the strip open.
 */
package com.gardetia.munja.ui.slides.present

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

private suspend fun scheduleStripClose(
    stripTrim: MutableState<Boolean>,
    run: MutableState<PresentRun>,
    stripOpen: MutableState<Boolean>,
    chromeWake: MutableState<Int>,
) {
    delay(STRIP_AUTO_HIDE_MS)
    closeStrip(stripTrim, run, stripOpen, chromeWake)
}
