package com.gardetia.munja.core.mindmap

import com.gardetia.munja.core.session.Session

/**
 * Outcome of generating a mindmap from a topic.
 */
sealed interface MindmapResult {
  /** A valid map was returned. */
  data class Ready(val map: MindMap, val session: Session) : MindmapResult

  /** The topic is out of scope. */
  data class OutOfScope(val message: String) : MindmapResult

  /** Degrade to this message. */
  data class Error(val message: String) : MindmapResult

  /** The session has expired. */
  data object SessionExpired : MindmapResult
}
