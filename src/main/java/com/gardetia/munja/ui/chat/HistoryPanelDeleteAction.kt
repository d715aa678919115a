/*
 * Builds a row's delete handler, which only stores the conversation id in deleteAsked and deletes
 * nothing itself.
 */
package com.gardetia.munja.ui.chat

import androidx.compose.runtime.MutableState
import com.gardetia.munja.core.ports.ConversationMeta

internal fun HistoryPanelDeleteAction(meta: ConversationMeta, deleteAsked: MutableState<String?>): () -> Unit =
    { deleteAsked.value = meta.id }
