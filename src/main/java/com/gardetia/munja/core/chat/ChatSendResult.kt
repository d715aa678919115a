package com.gardetia.munja.core.chat

import com.gardetia.munja.core.ports.ChatResult
import com.gardetia.munja.core.session.Session

/** What happened when a question was sent against a session. */
sealed interface ChatSendResult {
    /** The agent replied; carries the session along with the result. */
    data class Replied(val result: ChatResult, val session: Session) : ChatSendResult

    /** The session has expired. */
    data object SessionExpired : ChatSendResult

    /**
     * Any failure other than expiry; carries only a message, so no session or partial result comes
     * back.
     */
    data class Error(val message: String) : ChatSendResult
}
