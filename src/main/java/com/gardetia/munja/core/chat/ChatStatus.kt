/*
 * Closed set of chat states: idle, typing, or failed with a message.
 */
package com.gardetia.munja.core.chat

sealed interface ChatStatus {
    data object Idle : ChatStatus

    data object Typing : ChatStatus

    data class Error(val message: String) : ChatStatus
}
