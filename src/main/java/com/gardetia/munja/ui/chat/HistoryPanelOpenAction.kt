/*
 * Builds a row click handler that opens the conversation by its id and then calls onClose.
 */
package com.gardetia.munja.ui.chat

import com.gardetia.munja.core.ports.ConversationMeta

internal fun HistoryPanelOpenAction(onOpenConversation: (String) -> Unit, meta: ConversationMeta, onClose: () -> Unit): () -> Unit =
    { onOpenConversation(meta.id); onClose() }
