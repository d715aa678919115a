/*
 * Outcome of loading practice topics: Ready pairs the subjects with a session, SessionExpired
 * carries nothing, and Error carries a reason string.
 */
package com.gardetia.munja.core.practice

import com.gardetia.munja.core.session.Session

/** Result of loading the practice topics. */
sealed interface PracticeTopicsResult {
    data class Ready(val subjects: List<SubjectTopics>, val session: Session) : PracticeTopicsResult
    data object SessionExpired : PracticeTopicsResult
    data class Error(val reason: String) : PracticeTopicsResult
}
