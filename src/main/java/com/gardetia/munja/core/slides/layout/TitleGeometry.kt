package com.gardetia.munja.core.slides.layout

/** Boxes of a title block; [subline] and [hero] are optional. */
data class TitleGeometry(
    val eyebrow: SlideRect,
    val rule: SlideRect,
    val heading: SlideRect,
    val subline: SlideRect?,
    val hero: SlideRect?,
) {
    /**
     * Omits null subline and hero, so the list holds three to five boxes in block order.
     */
    val boxes: List<SlideRect> get() = listOfNotNull(eyebrow, rule, heading, subline, hero)
}
