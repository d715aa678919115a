package com.gardetia.munja.core.ports

import com.gardetia.munja.core.feed.FeedCard

/**
 * Local cache of the last feed page per student.
 */
interface FeedCache {
    /**
     * Returns the page last saved for this student, scoped per student.
     */
    suspend fun loadPage(studentId: String): List<FeedCard>

    suspend fun savePage(studentId: String, cards: List<FeedCard>)
}
