package com.gardetia.munja.core.slides.layout

/** A question card. The hands boxes may be absent. */
data class AskGeometry(
    val eyebrow: SlideRect,
    val rule: SlideRect,
    val question: SlideRect,
    val instruction: SlideRect?,
    val handGlyphs: SlideRect?,
) {
    /**
     * Absent hands boxes are dropped, so this list has three entries when both are null.
     */
    val boxes: List<SlideRect>
        get() = listOfNotNull(eyebrow, rule, question, instruction, handGlyphs)
}
