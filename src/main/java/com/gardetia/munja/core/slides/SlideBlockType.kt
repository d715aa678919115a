package com.gardetia.munja.core.slides

/**
 * Every block kind a slide may contain, serialized by its [wire] tag.
 */
enum class SlideBlockType(val wire: String) {
    /**
     * The wire strings are what gets stored, so renaming an entry is fine but changing its string
     * breaks reading saved slides.
     */
    TitleCard("titleCard"),
    BigIdea("bigIdea"),
    AskTheClass("askTheClass"),
    LabelledFigure("labelledFigure"),
    WordEquation("wordEquation"),
    BoardMoment("boardMoment"),
    ActivityCard("activityCard"),
    WorkOut("workOut"),
    CompareTwo("compareTwo"),
    RecapTicks("recapTicks");

    /** Only [ActivityCard] carries its own timer. */
    val ownsTimer: Boolean get() = this == ActivityCard

    /**
     * A null input trims to null, which matches no wire tag, so the lookup returns null.
     */
    companion object {
        /** Resolve a (trimmed) wire tag to a known block type, or null if the tag names none. */
        fun fromWire(value: String?): SlideBlockType? = entries.firstOrNull { it.wire == value?.trim() }
    }
}
