package com.gardetia.munja.core.slides.layout

import com.gardetia.munja.core.notes.FigureShape

/**
 * The figure handout:
 *  - `eyebrow`   — small label
 *  - `heading`   — page title
 *  - `figure`    — the shape of the figure
 *  - `art`       — the box the figure is drawn in
 *  - `labels`    — label boxes
 *  - `caption`   — caption, null if the figure has none
 */
data class FigureGeometry(
    val eyebrow: SlideRect,
    val heading: SlideRect,
    val figure: FigureShape,
    val art: SlideRect,
    val labels: List<SlideLabelBox>,
    val caption: SlideRect?,
) {
    /**
     * Label rects always come last, after the fixed boxes. The figure shape adds no rect; a null
     * caption is skipped, so no labels gives three or four.
     */
    val boxes: List<SlideRect>
        get() = listOfNotNull(eyebrow, heading, art, caption) + labels.map { it.rect }
}
