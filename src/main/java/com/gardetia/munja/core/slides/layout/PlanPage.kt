/*
 * Holds one page's thumbnails, optional clock, backs and back body point size.
 */
package com.gardetia.munja.core.slides.layout

data class PlanPage(
    val index: Int,
    val thumbs: List<PlanThumb>,
    val clock: PlanClock?,
    val backs: List<PlanBack>,
    val backBodyPt: Float,
)
