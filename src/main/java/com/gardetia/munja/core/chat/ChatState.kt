/*
 * Holds a chat's messages and status, starting empty and Idle.
 */
package com.gardetia.munja.core.chat

data class ChatState(
    val messages: List<Message> = emptyList(),
    val status: ChatStatus = ChatStatus.Idle,
)
