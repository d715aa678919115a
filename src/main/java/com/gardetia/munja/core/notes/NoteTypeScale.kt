package com.gardetia.munja.core.notes

/**
 * The size of every text tier of a note, derived from one body size.
 */
data class NoteTypeScale(
    val body: Float,
    val caption: Float,
    val sectionTitle: Float,
    val keyIdeaTitle: Float,
    val keyIdeaLine: Float,
    val label: Float,
    val labelDetail: Float,
    val equation: Float,
    val node: Float,
    val cardTitle: Float,
    val cardLine: Float,
    val calloutTitle: Float,
    val calloutText: Float,
    val tick: Float,
    val question: Float,
) {
    /**
     * Example: body 12 gives caption 9.5, sectionTitle 13.5, equation 14.5. Nothing is clamped, so
     * a body below 2.5 yields zero or negative caption and labelDetail sizes.
     */
    companion object {
        /** Every tier is a fixed offset from `body`, so each body size keeps the same hierarchy. */
        fun of(body: Float) = NoteTypeScale(
            body = body,
            caption = body - 2.5f,
            sectionTitle = body + 1.5f,
            keyIdeaTitle = body - 1.5f,
            keyIdeaLine = body + 1.0f,
            label = body - 1.5f,
            labelDetail = body - 2.5f,
            equation = body + 2.5f,
            node = body - 1.5f,
            cardTitle = body - 0.5f,
            cardLine = body - 1.5f,
            calloutTitle = body - 0.5f,
            calloutText = body - 1.0f,
            tick = body - 1.0f,
            question = body - 0.5f,
        )
    }
}
