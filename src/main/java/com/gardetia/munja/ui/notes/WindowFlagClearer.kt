/*
 * Clears the keep-screen-on flag from the window when a Compose disposable effect is disposed; a
 * null window makes disposal do nothing.
 */
package com.gardetia.munja.ui.notes

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class WindowFlagClearer(
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

}
