/*
 * Wraps a board render call as a two-argument function of a composer and int flags. It can then be
 * invoked later with the values that were fixed at construction.
 */
package com.gardetia.munja.ui.slides

import androidx.compose.runtime.Composer
import com.gardetia.munja.core.slides.Slide
import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.core.slides.layout.SlideContext
import com.gardetia.munja.ui.slides.render.SlideCanvas

// Holds the captured board state and forwards it, with the composer and flags, to the board render.
internal class BoardScreenExternalLambda33(
  val slide: Slide,
  val deck: SlideDeck,
  val scale: Float,
  val canvas: SlideCanvas,
  val context: SlideContext,
  val playing: Boolean,
  val printing: Boolean,
  val playbackControls: Boolean,
  val previewChanged: () -> Unit,
  val onAsk: () -> Unit,
  val onRedirect: () -> Unit,
  val onPlayToggle: () -> Unit,
  val changed: Int,
  val changed1: Int,
) : Function2<Composer, Int, Any> {
  override fun invoke(composer: Composer, flags: Int): Any {
    // Passes the fourteen stored values in their declared order, then the composer and flags, and
    // returns whatever boardScreenRender returns.
    return boardScreenRender(slide, deck, scale, canvas, context, playing, printing, playbackControls, previewChanged, onAsk, onRedirect, onPlayToggle, changed, changed1, composer, flags)
  }
}
