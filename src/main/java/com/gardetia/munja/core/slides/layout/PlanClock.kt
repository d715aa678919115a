/*
 * Groups the bar, segments, optional spare rect, marks and readout text of one clock.
 */
package com.gardetia.munja.core.slides.layout

data class PlanClock(
    val bar: SlideRect,
    val segments: List<ClockSegment>,
    val spare: SlideRect?,
    val marks: List<ClockMark>,
    val readout: SlideRect,
    val readoutText: String,
)
