/*
 * Checks whether a label or answer index falls below SlideReveal's shown counts.
 */
package com.gardetia.munja.core.slides.layout

import com.gardetia.munja.core.slides.SlideReveal

fun SlideReveal.showsLabel(index: Int): Boolean = index < labelsShown

fun SlideReveal.showsAnswer(index: Int): Boolean = index < itemsShown
