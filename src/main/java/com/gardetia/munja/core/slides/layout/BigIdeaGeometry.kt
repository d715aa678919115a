package com.gardetia.munja.core.slides.layout

/**
 * A "big idea" card. The tag and the accent disc may be absent.
 */
data class BigIdeaGeometry(
    val eyebrow: SlideRect,
    val rule: SlideRect,
    val sentence: SlideRect,
    val tag: SlideRect?,
    val disc: SlideRect?,
) {
    /**
     * A missing tag or disc is skipped, giving between three and five boxes.
     */
    val boxes: List<SlideRect>
        get() = listOfNotNull(eyebrow, rule, sentence, tag, disc)
}
