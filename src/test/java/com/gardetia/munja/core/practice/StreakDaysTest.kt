package com.gardetia.munja.core.practice

import com.gardetia.munja.core.ports.PracticeRecord
import java.time.ZoneOffset
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Test

// The streak chip on the practice home rests on these rules.
class StreakDaysTest {
    private val now = ZonedDateTime.of(2024, 3, 6, 9, 0, 0, 0, ZoneOffset.UTC)
    private fun on(daysAgo: Long, hour: Int = 20) =
        PracticeRecord("pr-$daysAgo", "Motion", Difficulty.MIXED, 5, 3, now.minusDays(daysAgo).withHour(hour).toInstant().toEpochMilli())
    private fun streak(vararg records: PracticeRecord) = streakDays(records.toList(), now.toInstant().toEpochMilli(), ZoneOffset.UTC)

    @Test fun runsBackFromTodayOrYesterdayAndBreaksOnAMissedDay() {
        assertEquals(0, streak())
        // Not yet practiced today: the run ending yesterday still counts; two records a day count once.
        assertEquals(2, streak(on(1), on(1, 8), on(2), on(4)))
        assertEquals(3, streak(on(0, 7), on(1), on(2), on(4)))
        // A missed full day breaks it, and a future-stamped record does not make today.
        assertEquals(0, streak(on(2), on(3), on(0, 23)))
    }
}
