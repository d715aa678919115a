package com.gardetia.munja.core.ports

import com.gardetia.munja.core.chat.Message

/**
 * Local cache of chat conversations, keyed by (studentId, conversationId).
 */
interface ChatCache {
    /** Cached messages of a conversation. */
    suspend fun load(studentId: String, conversationId: String): List<Message>

    /** Append a message to a conversation. */
    suspend fun append(
        studentId: String,
        conversationId: String,
        title: String,
        message: Message,
        nowMillis: Long
    )

    /** Metadata for every conversation the student has. */
    suspend fun list(studentId: String): List<ConversationMeta>

    /** Forget a conversation. */
    suspend fun delete(studentId: String, conversationId: String)
}
