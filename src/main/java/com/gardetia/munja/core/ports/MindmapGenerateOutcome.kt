package com.gardetia.munja.core.ports

import com.gardetia.munja.core.mindmap.MindMap

/** Outcome of the generation call. */
sealed interface MindmapGenerateOutcome {
    /**
     * Holds the generated map, ready to show or cache.
     */
    data class Ok(val map: MindMap) : MindmapGenerateOutcome

    /** The request was rejected as out of scope. */
    data class OutOfScope(val message: String) : MindmapGenerateOutcome

    /**
     * The ID token was refused, so the caller should sign in again before retrying.
     */
    data object Unauthorized : MindmapGenerateOutcome

    /** Any other failure, with a reason. */
    data class Failure(val reason: String) : MindmapGenerateOutcome
}
