/*
 * Where one slide's back card, header and move rows are drawn.
 */
package com.gardetia.munja.core.slides.layout

import com.gardetia.munja.core.slides.Slide

data class PlanBack(
    val slide: Slide,
    val number: Int,
    val box: SlideRect,
    val header: SlideRect,
    val rows: List<PlanBackRow>,
)
