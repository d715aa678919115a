package com.gardetia.munja.core.slides

/** Hard limits and pacing arithmetic for the Slides surface. */
object SlidesLimits {
    const val MIN_DURATION = 10
    const val MAX_DURATION = 120
    const val DURATION_STEP = 5
    const val DEFAULT_DURATION = 40
    const val DOUBLE_PERIOD = 80

    /** Offered as direct choices. */
    val DURATION_OPTIONS = listOf(30, 35, 40, 45)

    const val MAX_SLIDE_SECONDS = 480
    const val MIN_SLIDE_SECONDS = 60

    /** Seconds a typical slide takes; used for the shaping preview. */
    const val TYPICAL_SLIDE_SECONDS = 207

    /** Seconds per slide used to derive how many slides a period holds. */
    const val SECONDS_PER_SLIDE_FLOOR = 150

    const val SETTLE_SECONDS = 120

    /** The target end buffer is SPARE_NUMERATOR / SPARE_DENOMINATOR of the lesson. */
    const val SPARE_DENOMINATOR = 10
    const val SPARE_NUMERATOR = 1

    const val MIN_SPARE_SECONDS = 120
    const val MAX_SPARE_SECONDS = 360

    const val MIN_TIMER_SECONDS = 60
    const val MAX_TIMER_SECONDS = 600

    /** Ceiling for blocks that own a timer. */
    const val MAX_ACTIVITY_SECONDS = 600

    const val MAX_PLAN_MESSAGE = 400
    const val MAX_REFINE_INSTRUCTION = 200
    const val MAX_INSTRUCTION = 110
    const val MAX_VERSIONS = 8

    const val MAX_TITLE = 64
    const val MAX_TOPIC = 120
    const val MAX_TAG = 24
    const val MAX_HEADING = 64
    const val MAX_SUBLINE = 90

    const val MAX_BACK_LINE = 160
    const val MAX_CARD_LINE = 70
    const val MAX_PAIRING = 40

    const val COMPARE_CARDS = 2
    const val MAX_CARD_TITLE = 36
    const val MAX_COMPARE_LINES = 3

    const val MAX_LABEL = 40
    const val MAX_LABEL_DETAIL = 60
    const val MAX_LABELS = 6
    const val MIN_LABELS = 2

    const val MAX_CONDITION = 60

    const val MAX_QUESTION = 140
    const val MAX_PROMPT = 140

    const val MAX_TICKS = 5
    const val MIN_TICKS = 3
    const val MAX_TICK = 110

    const val MAX_MATERIAL = 32
    const val MAX_MATERIALS = 4

    const val RECALL_CHIPS = 3

    const val MAX_BOARD_TEXT = 160

    const val MAX_WORK_OUT_ITEMS = 3
    const val MIN_WORK_OUT_ITEMS = 1

    const val MAX_SENTENCE = 120
    const val MAX_ACTIVITY_INSTRUCTION = 140

    const val MAX_HOMEWORK = 140

    const val MAX_FREE_TEXT = 300
    const val NOTE_COVERS = 3
    const val MAX_EQUATION_SIDE = 90

    const val MAX_CUE = 140
    const val MAX_ANSWER = 110

    const val MAX_CAPTION = 90
    const val MAX_TEASER = 110

    const val MAX_PHOTOS = 10

    /** Trims the text, then cuts it to at most [max] characters without trailing whitespace. */
    fun clip(text: String, max: Int): String {
        val trimmed = text.trim()
        // Trimming the end again after take() drops a trailing space left when the cut lands
        // mid-phrase, so the result may be shorter than max.
        return if (trimmed.length > max) trimmed.take(max).trimEnd() else trimmed
    }

    fun clampDuration(minutes: Int) = minutes.coerceIn(MIN_DURATION, MAX_DURATION)

    /** Snap to the nearest 5-minute step, then clamp into range. */
    fun snapDuration(minutes: Int) = clampDuration(((minutes + DURATION_STEP / 2) / DURATION_STEP) * DURATION_STEP)

    /** Blocks that own a timer may run longer than ordinary slides. */
    fun maxSecondsFor(block: SlideBlockType) =
        if (block.ownsTimer) MAX_ACTIVITY_SECONDS else MAX_SLIDE_SECONDS

    /**
     * The upper bound depends on the block type: 480 for ordinary slides, 600 for blocks that own
     * a timer.
     */
    fun clampSeconds(seconds: Int, block: SlideBlockType) =
        seconds.coerceIn(MIN_SLIDE_SECONDS, maxSecondsFor(block))

    fun clampTimerSeconds(seconds: Int) =
        seconds.coerceIn(MIN_TIMER_SECONDS, MAX_TIMER_SECONDS)

    /** How many whole slides the lesson holds at the per-slide floor. */
    fun maxSlides(durationMinutes: Int) =
        clampDuration(durationMinutes) * 60 / SECONDS_PER_SLIDE_FLOOR

    /** The spare budget the planner aims for, as a fraction of the lesson, kept within bounds. */
    fun targetSpareSeconds(durationMinutes: Int) =
        (clampDuration(durationMinutes) * 60 * SPARE_NUMERATOR / SPARE_DENOMINATOR)
            .coerceIn(MIN_SPARE_SECONDS, MAX_SPARE_SECONDS)

    /** Seconds left over after the planned slides, never negative. */
    fun spareSecondsFor(durationMinutes: Int, plannedSeconds: Int) =
        (clampDuration(durationMinutes) * 60 - plannedSeconds).coerceAtLeast(0)

    /** Round to the nearest whole minute. */
    fun toMinutes(seconds: Int) = (seconds + 30) / 60

    /** Slide count and leftover seconds for a lesson of typical slides after the settling time. */
    fun shapePreview(durationMinutes: Int): ShapePreview {
        val total = clampDuration(durationMinutes) * 60
        // At 40 minutes, (2400 - 120) / 207 gives 11 slides. The lower bound keeps at least one
        // slide, and the upper bound keeps the count within maxSlides.
        val slides = ((total - SETTLE_SECONDS) / TYPICAL_SLIDE_SECONDS).coerceIn(1, maxSlides(durationMinutes))
        // The leftover includes the settling time, so at 40 minutes it is 2400 - 11 × 207 = 123
        // seconds.
        return ShapePreview(slides, total - slides * TYPICAL_SLIDE_SECONDS)
    }
}
