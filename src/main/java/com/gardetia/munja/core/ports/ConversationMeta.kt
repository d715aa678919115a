package com.gardetia.munja.core.ports

/** Per-conversation metadata. */
data class ConversationMeta(
    val id: String,
    val title: String,
    val updatedAtMillis: Long,
    val messageCount: Int
)
