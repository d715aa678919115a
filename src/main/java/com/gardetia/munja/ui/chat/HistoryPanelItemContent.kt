/*
 * Builds the index-based item body for the history list: each index reads its ConversationMeta
 * from items, marks the row active when its id equals activeId, and hands remembered open and
 * delete handlers to ConversationRow; an index outside items throws.
 */
package com.gardetia.munja.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.gardetia.munja.core.ports.ConversationMeta
import androidx.compose.runtime.MutableState

internal fun HistoryPanelItemContent(items: List<ConversationMeta>, activeId: String?, actionsEnabled: Boolean, onOpenConversation: (String) -> Unit, onClose: () -> Unit, deleteAsked: MutableState<String?>): @Composable LazyItemScope.(Int) -> Unit =
    { i ->
        val meta = items[i]
        val active = meta.id == activeId
        val openAct = remember(onOpenConversation, meta, onClose) {
            // Remembered against the callback, the row and the close handler, so a row keeps the
            // same open lambda across recompositions until one of them changes.
            HistoryPanelOpenAction(onOpenConversation, meta, onClose)
        }
        val deleteAct = remember(meta) {
            HistoryPanelDeleteAction(meta, deleteAsked)
        }
        ConversationRow(
            meta = meta,
            active = active,
            actionsEnabled = actionsEnabled,
            onOpen = openAct,
            onDelete = deleteAct
        )
    }
