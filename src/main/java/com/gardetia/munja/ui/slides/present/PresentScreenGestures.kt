/*
 * Turns each press on the presenter into state changes: the press is timed against the hold limit,
 * then a release is classified by its fractional position.
 */
package com.gardetia.munja.ui.slides.present

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * A press held past 600 ms peeks; a tap opens the strip from the centre,
 * or pages back on the left third and forward elsewhere. Cancelled presses do nothing.
 */
internal suspend fun PointerInputScope.presentChromeGestures(
  peekAt: MutableState<Int>,
  chromeWake: MutableState<Int>,
  run: MutableState<PresentRun>,
  stripTrim: MutableState<Boolean>,
  stripOpen: MutableState<Boolean>,
  stripWake: MutableState<Int>,
) {
  // Floored at 1 so the position fractions below never divide by zero.
  val w = size.width.toFloat().coerceAtLeast(1f)
  val h = size.height.toFloat().coerceAtLeast(1f)
  awaitEachGesture {
    val first = awaitFirstDown(requireUnconsumed = false)
    val outcome =
      withTimeoutOrNull(PEEK_HOLD_MS) {
        waitForUpOrCancellation() ?: Unit
      }

    when (outcome) {
      null -> {
        peekAt.value++
        chromeWake.value++
        waitForUpOrCancellation()
      }
      Unit -> {}
      else -> {
        chromeWake.value++
        val fx = first.position.x / w
        val fy = first.position.y / h

        when {
          // The centre box is checked first, so a centre tap never pages; e.g. x 270 on width 1080
          // gives fx 0.25 against BACK_ZONE.
          fx in CENTRE_X_FROM..CENTRE_X_TO && fy in CENTRE_Y_FROM..CENTRE_Y_TO -> openStrip(run, stripTrim, stripOpen, stripWake)
          fx < BACK_ZONE -> run.value = run.value.back()
          else -> run.value = run.value.advance()
        }
      }
    }
  }
}
