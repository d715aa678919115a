package com.gardetia.munja.core.slides

import com.gardetia.munja.core.session.Session

/**
 * Result of a batch slide generation run.
 */
sealed interface SlidesBatchResult {
    /** The run finished; [failed] lists the indices of slides that could not be generated. */
    data class Done(val slides: List<Slide>, val failed: List<Int>, val session: Session) :
        SlidesBatchResult

    /**
     * The run hit a limit; [slides] holds what was generated before it.
     */
    data class Limited(val message: String, val slides: List<Slide>, val session: Session) :
        SlidesBatchResult

    data object SessionExpired : SlidesBatchResult
}
