/*
 * Models three results of loading practice topics: the subject list, an authorization refusal, or
 * a failure with its reason.
 */
package com.gardetia.munja.core.ports

import com.gardetia.munja.core.practice.SubjectTopics

/** Outcome of loading the student's practice topics. */
sealed interface PracticeTopicsOutcome {
    data class Ok(val subjects: List<SubjectTopics>) : PracticeTopicsOutcome
    data object Unauthorized : PracticeTopicsOutcome
    data class Failure(val reason: String) : PracticeTopicsOutcome
}
