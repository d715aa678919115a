/*
 * Bundles ten slide-drawing values into one object that can be called with a Composer and an int.
 * Calling it hands all of them to slidesCommonLambda17.
 */
package com.gardetia.munja.ui.slides

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.gardetia.munja.core.slides.Slide
import com.gardetia.munja.core.slides.layout.SlideContext
import com.gardetia.munja.ui.slides.render.SlideCanvas

internal class SlidesCommonLambda17(
    private val slide: Slide,
    private val text: String?,
    private val opacity: Float,
    private val canvas: SlideCanvas,
    private val modifier: Modifier,
    private val context: SlideContext,
    private val ph: Float,
    private val contentW: Float,
    private val index: Int,
    private val total: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(
        p1: Composer,
        p2: Int,
    ) {
        // Arguments follow constructor order, with the Composer and int last; ph and contentW are
        // both Float, so swapping them would still compile.
        slidesCommonLambda17(
            slide, text, opacity, canvas, modifier, context, ph, contentW, index, total, p1, p2
        )
    }
}
