/*
 * A chat message with plain text, optional blocks, and kind defaulting to Normal.
 */
package com.gardetia.munja.core.chat

data class Message(
    val author: Author,
    val plain: String,
    val blocks: List<AnswerBlock> = emptyList(),
    val kind: MessageKind = MessageKind.Normal,
)
