package com.gardetia.munja.core.notes

/**
 * The geometry of a laid-out figure panel: card, artwork, labels and caption.
 */
data class FigureGeometry(
    val cardX: Float,
    val cardY: Float,
    val cardW: Float,
    val cardH: Float,
    val artX: Float,
    val artY: Float,
    val artW: Float,
    val artH: Float,
    val labels: List<FigureLabelBox>,
    val caption: String?,
    val captionY: Float,
    val captionH: Float,
)
