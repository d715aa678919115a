/*
 * Pairs an optional slide act with a duration in seconds.
 */
package com.gardetia.munja.ui.slides

import com.gardetia.munja.core.slides.SlideAct

data class PreviewSegment(
  val act: SlideAct?,
  val seconds: Int,
)
