/*
 * Clears the window's keep-screen-on flag when the owning effect is disposed; a null window does
 * nothing.
 */
package com.gardetia.munja.ui.slides.present

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDisposable(
  private val window: Window?,
) : DisposableEffectResult {
  override fun dispose() {
    window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }
}
