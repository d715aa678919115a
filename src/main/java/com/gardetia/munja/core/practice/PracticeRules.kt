package com.gardetia.munja.core.practice

import com.gardetia.munja.core.ports.PracticeRecord
import java.text.Normalizer
import java.time.Instant
import java.time.ZoneId

/**
 * Normalizes a typed fill-blank answer for comparison: Unicode NFC, runs of whitespace (including
 * NBSP) collapsed to one space, trimmed, lowercased. Accents and punctuation still count.
 */
fun normalizeAnswer(raw: String): String =
    Normalizer.normalize(raw, Normalizer.Form.NFC)
        .replace(ANSWER_WHITESPACE, " ")
        .trim()
        .lowercase()

/**
 * NBSP is listed on its own because \s without UNICODE_CHARACTER_CLASS matches only ASCII
 * whitespace.
 */
private val ANSWER_WHITESPACE = Regex("[\\s\\u00A0]+")

/**
 * The day's streak: the length of the unbroken run of practiced days ending today
 * when today was practiced, otherwise ending yesterday — a streak survives "not yet today" until
 * midnight, but one missed full day breaks it. Future-stamped records are ignored.
 */
fun streakDays(records: List<PracticeRecord>, nowMillis: Long, zoneId: ZoneId = ZoneId.systemDefault()): Int {
    // Future-stamped records are filtered out so a skewed clock can't extend the streak.
    if (records.isEmpty()) return 0
    val practiced = records
        .filter { it.completedAtMillis <= nowMillis }
        .map { Instant.ofEpochMilli(it.completedAtMillis).atZone(zoneId).toLocalDate() }
        .toSet()
    // Dates come from the given zone, so the day boundary follows local midnight, not UTC.
    var day = Instant.ofEpochMilli(nowMillis).atZone(zoneId).toLocalDate()
    // If today isn't practiced yet, counting starts from yesterday, so a run ending yesterday
    // still counts until midnight.
    if (day !in practiced) day = day.minusDays(1)
    // Neither today nor yesterday practiced: a full day was missed, so the streak is broken.
    if (day !in practiced) return 0
    var streak = 0
    // Example: practiced on the 3rd, 4th and 5th with today the 6th and not yet practiced gives 3.
    while (day in practiced) {
        streak++
        day = day.minusDays(1)
    }
    return streak
}
