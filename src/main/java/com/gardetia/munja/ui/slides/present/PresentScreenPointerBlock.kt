/*
 * Wraps presentChromeGestures as a suspend function object, so it can be handed to a pointer-input
 * modifier as one value. Each call passes the same six MutableState holders, so gestures write
 * straight into the presenter's state.
 */
package com.gardetia.munja.ui.slides.present

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/** The presenter's pointer handler: runs [presentChromeGestures] over the screen's state holders. */
internal class PresentScreenPointerBlock(
    private val peekAt: MutableState<Int>,
    private val chromeWake: MutableState<Int>,
    private val run: MutableState<PresentRun>,
    private val stripTrim: MutableState<Boolean>,
    private val stripOpen: MutableState<Boolean>,
    private val stripWake: MutableState<Int>,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) =
        scope.presentChromeGestures(peekAt, chromeWake, run, stripTrim, stripOpen, stripWake)
}
