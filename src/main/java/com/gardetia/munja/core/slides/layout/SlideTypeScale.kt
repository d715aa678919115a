/*
 * Derives every slide font size from one body size: of multiplies body by a fixed ratio per
 * element, and scaled raises each product to at least SlideLayoutEngine.TYPE_FLOOR.
 */
package com.gardetia.munja.core.slides.layout

/**
 * Font sizes for slide elements, all derived from one [body] size by fixed ratios.
 * No size falls below 21.
 */
data class SlideTypeScale(
    val body: Float,
    val eyebrow: Float,
    val heading: Float,
    val statement: Float,
    val question: Float,
    val sectionTitle: Float,
    val activityHeading: Float,
    val cardTitle: Float,
    val cardLine: Float,
    val equationSide: Float,
    val equationArrow: Float,
    val condition: Float,
    val boardText: Float,
    val instruction: Float,
    val label: Float,
    val labelDetail: Float,
    val caption: Float,
    val prompt: Float,
    val answer: Float,
    val numeral: Float,
    val tick: Float,
    val tag: Float,
    val timer: Float,
) {
    /**
     * The public constructor accepts any sizes unchecked; only of applies the ratios and the
     * floor.
     */
    companion object {
        /**
         * The floor is applied after multiplying, so it affects small ratios first. With body 24,
         * eyebrow 24 * 0.70 = 16.8 is raised to the floor if the floor is higher, while heading 24
         * * 1.80 = 43.2 is kept if it is above the floor.
         */
        private fun scaled(base: Float, ratio: Float): Float = maxOf(SlideLayoutEngine.TYPE_FLOOR, base * ratio)

        /**
         * Body also goes through scaled, so a body below the floor is stored raised. Element sizes
         * keep their fixed proportions only while every product stays above the floor.
         */
        fun of(body: Float) = SlideTypeScale(
            body = scaled(body, 1.00f),
            eyebrow = scaled(body, 0.70f),
            heading = scaled(body, 1.80f),
            statement = scaled(body, 2.10f),
            question = scaled(body, 1.65f),
            sectionTitle = scaled(body, 1.45f),
            activityHeading = scaled(body, 1.70f),
            cardTitle = scaled(body, 0.875f),
            cardLine = scaled(body, 0.70f),
            equationSide = scaled(body, 1.075f),
            equationArrow = scaled(body, 1.80f),
            condition = scaled(body, 0.70f),
            boardText = scaled(body, 1.05f),
            instruction = scaled(body, 0.70f),
            label = scaled(body, 0.70f),
            labelDetail = scaled(body, 0.62f),
            caption = scaled(body, 0.70f),
            prompt = scaled(body, 0.75f),
            answer = scaled(body, 0.70f),
            numeral = scaled(body, 0.80f),
            tick = scaled(body, 0.70f),
            tag = scaled(body, 0.80f),
            timer = scaled(body, 2.20f),
        )
    }
}
