/*
 * Holds the shared length and count bounds for notes content, plus a clip helper that trims text
 * and cuts it to one of those bounds.
 */
package com.gardetia.munja.core.notes

/**
 * The length and count caps every part of the notes feature clamps to.
 */
object NotesLimits {
    const val MIN_PAGES = 1
    const val DEFAULT_PAGES = 6
    /**
     * Page choices run from MIN_PAGES to MAX_PAGES, and DEFAULT_PAGES is the last option.
     */
    val PAGE_OPTIONS = listOf(1, 2, 3, 4, 5, 6)

    const val MAX_PAGES = 6

    const val MIN_LABELS = 2
    const val MAX_LABELS = 6
    const val MAX_LABEL = 40
    const val MAX_LABEL_DETAIL = 60
    const val MAX_TOPIC = 120
    const val MAX_TITLE = 64
    const val MIN_NODES = 2
    const val MAX_NODES = 5
    const val MAX_NODE = 32
    const val MAX_KICKER = 40
    const val MAX_INSTRUCTION = 200
    const val MAX_KEY_IDEA_LINES = 4
    const val MAX_KEY_IDEA_LINE = 90
    const val MAX_CALLOUT_TITLE = 40
    const val MAX_CALLOUT_TEXT = 220
    const val MAX_PARAGRAPH = 420
    const val MAX_CARD_TITLE = 36
    const val MAX_CARD_LINE = 70
    const val MAX_FLOW_NOTE = 110
    const val MAX_TICK = 110
    const val MAX_EQUATION = 90
    const val MAX_TICKS = 6
    const val MAX_CAPTION = 90
    const val MAX_QUESTION = 140
    const val RECALL_CHIPS = 3
    const val MAX_CARDS = 3
    const val MAX_FREE_TEXT = 300
    const val MAX_QUESTIONS = 5

    const val MAX_PHOTOS = 10

    // How many prior versions a set keeps.
    const val MAX_VERSIONS = 8

    /**
     * Trims first so the cap counts only the inner text, then trims again after cutting: clip("
     * hello world ", 6) takes "hello " and returns "hello". A negative max makes take throw.
     */
    fun clip(text: String, max: Int): String {
        val trimmed = text.trim()
        return if (trimmed.length > max) trimmed.take(max).trimEnd() else trimmed
    }
}
