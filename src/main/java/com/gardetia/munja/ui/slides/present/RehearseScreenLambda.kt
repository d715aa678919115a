/*
 * Holds RehearseScreen's arguments and renders it when invoked as a composable function taking a
 * Composer and an Int. Before passing the stored flags to RehearseScreen along with the Composer,
 * it sets their lowest bit.
 */
package com.gardetia.munja.ui.slides.present

import androidx.compose.runtime.Composer

import com.gardetia.munja.core.slides.Slide
import com.gardetia.munja.core.slides.layout.SlideContext
import com.gardetia.munja.ui.slides.render.SlideCanvas

class RehearseScreenLambda(
    private val slide: Slide,
    private val index: Int,
    private val showFlag: Boolean,
    private val progress: Float,
    private val canvas: SlideCanvas,
    private val context: SlideContext,
    private val enabled: Boolean,
    private val onDone: () -> Unit,
    private val changedFlags: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(
        composer: Composer?,
        force: Int,
    ) {
        RehearseScreen(slide, index, showFlag, progress, canvas, context, enabled, onDone, composer, changedFlags or 1)
    }
}
