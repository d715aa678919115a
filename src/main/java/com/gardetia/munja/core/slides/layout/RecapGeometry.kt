/*
 * Positions the eyebrow, heading and ticks, plus optional teaser and homework boxes.
 */
package com.gardetia.munja.core.slides.layout

data class RecapGeometry(
    val eyebrow: SlideRect,
    val heading: SlideRect,
    val ticks: List<TickBox>,
    val teaser: SlideRect?,
    val homework: SlideRect?,
    val homeworkTag: SlideRect?,
    val homeworkText: SlideRect?,
) {
    /**
     * Builds a new list on each read, dropping any null optional box, then appending every tick's
     * boxes.
     */
    val boxes: List<SlideRect>
        get() = listOfNotNull(eyebrow, heading, teaser, homework, homeworkTag, homeworkText) +
            ticks.flatMap { it.boxes }
}
