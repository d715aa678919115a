package com.gardetia.munja.core.chat

import com.gardetia.munja.core.ports.ChatResult

/** Events that drive the chat reducer. */
sealed interface ChatEvent {
    data class Send(val text: String) : ChatEvent
    data class Received(val result: ChatResult) : ChatEvent
    /**
     * This carries user-facing copy, such as ChatController.FRIENDLY, rather than an error code.
     */
    data class Failed(val message: String) : ChatEvent
}
