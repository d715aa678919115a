/*
 * Holds one WorkOut row's numeral, prompt and answer rects plus its reveal index; boxes lists them
 * in that order.
 */
package com.gardetia.munja.core.slides.layout

data class WorkOutRow(
    val numeral: SlideRect,
    val prompt: SlideRect,
    val answer: SlideRect,
    val revealIndex: Int,
) {
    val boxes: List<SlideRect> get() = listOf(numeral, prompt, answer)
}
