package com.gardetia.munja.core.notes

/** One UI page of layout output: visible placements + an overflow marker (the
 *  current page did not fit). Carries the body size so the page's type scale
 *  can be derived from it. */
data class LaidOutPage(
    val items: List<PlacedBlock>,
    val overflow: Boolean,
    /** The body size the note scaled to. */
    val bodyPt: Float = NotePageLayoutEngine.BODY_PT,
) {
    /** The type scale derived from [bodyPt]. */
    val type: NoteTypeScale get() = NoteTypeScale.of(bodyPt)
}
