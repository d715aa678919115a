package com.gardetia.munja.core.slides

/**
 * A generated presentation, as stored: a set of [Slide]s plus the brief it was
 * built from and its revision history.
 */
data class SlideDeck(
    val id: String,
    val title: String,
    /** The grade the deck is pitched at. */
    val grade: Int,
    val subject: String? = null,
    val chapter: String? = null,
    val topic: String? = null,
    val language: SlideLanguage,
    val shape: LessonShape,
    val durationMinutes: Int,
    /** Seconds held back from the period's budget. */
    val spareSeconds: Int,
    val sourceNoteId: String? = null,
    val slides: List<Slide>,
    val versions: List<DeckVersion> = emptyList(),
    /** The planner's note after the last change. */
    val planMessage: String? = null,
    val createdAtMillis: Long = 0L,
    val updatedAtMillis: Long = 0L,
) {
    /** A compact summary row for this deck. */
    fun summary(): DeckSummary = DeckSummary(
        id = id,
        title = title,
        grade = grade,
        durationMinutes = durationMinutes,
        slideCount = slides.size,
        language = language,
        updatedAtMillis = updatedAtMillis,
    )

    /** Non-aside slides, sorted by index. */
    val livingSlides: List<Slide> get() = slides.filter { !it.aside }.sortedBy { it.index }

    /**
     * Aside slides only, sorted by index; together with livingSlides they cover every slide
     * exactly once.
     */
    val asideSlides: List<Slide> get() = slides.filter { it.aside }.sortedBy { it.index }

    /** Seconds planned across all slides, asides included. */
    val plannedSeconds: Int get() = slides.sumOf { it.plannedSeconds }

    /**
     * Rounding is whatever SlidesLimits.toMinutes does, so this can differ from plannedSeconds /
     * 60.
     */
    val plannedMinutes: Int get() = SlidesLimits.toMinutes(plannedSeconds)

    /**
     * Integer division drops leftover seconds: 150 spare seconds reads as 2 minutes.
     */
    val spareMinutes: Int get() = spareSeconds / 60

    /** Whether the planned slides plus the held-back seconds fit the period. */
    val fitsThePeriod: Boolean
        get() = plannedSeconds + spareSeconds <= durationMinutes * 60

    /**
     * Matches on the slide's own index field, not list position; the first match wins if indices
     * repeat, and null if none match.
     */
    fun slideAt(index: Int): Slide? = slides.firstOrNull { it.index == index }

    /** Indices of slides that are not ready yet, ascending. */
    fun missingSlideIndices(): List<Int> =
        slides.filter { !it.ready }.map { it.index }.sorted()

    /**
     * True when any slide, aside or living, is not ready; an empty deck is never incomplete.
     */
    val isIncomplete: Boolean get() = slides.any { !it.ready }

    /** Total seconds of the living slides, grouped by act. */
    fun secondsByAct(): Map<SlideAct, Int> =
        livingSlides
            .groupBy { it.act }
            .mapValues { (_, list) -> list.sumOf { it.seconds } }
}
