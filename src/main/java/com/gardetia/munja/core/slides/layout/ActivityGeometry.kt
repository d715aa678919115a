/*
 * Holds the solved boxes of an activity card and gathers them, material chips included, into one
 * list.
 */
package com.gardetia.munja.core.slides.layout

/**
 * The solved layout for an activity card.
 */
data class ActivityGeometry(
    val eyebrow: SlideRect,
    val rule: SlideRect,
    val instruction: SlideRect,
    val materials: List<MaterialChip>,
    val timer: SlideRect,
    val timerValue: SlideRect,
    val timerCaption: SlideRect,
) {
    /**
     * Six fixed boxes first, then chip rects in list order.
     */
    val boxes: List<SlideRect>
        get() = listOf(eyebrow, rule, instruction, timer, timerValue, timerCaption) +
            materials.map { it.rect }
}
