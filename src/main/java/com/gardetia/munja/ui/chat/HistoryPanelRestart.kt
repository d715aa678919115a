/*
 * Forwards all eight arguments, unchanged, to HistoryPanel and adds no state or logic of its own.
 */
package com.gardetia.munja.ui.chat

import androidx.compose.runtime.Composable
import com.gardetia.munja.core.ports.ConversationMeta

// Re-enters HistoryPanel with the same arguments when its scope recomposes.
@Composable
internal fun HistoryPanelRestart(
    open: Boolean,
    items: List<ConversationMeta>,
    activeId: String?,
    actionsEnabled: Boolean,
    onStart: () -> Unit,
    onClose: () -> Unit,
    onOpenConversation: (String) -> Unit,
    onDelete: (String) -> Unit
) {
    // The arguments are passed by position and several share a function type, so their order must
    // match HistoryPanel's parameters.
    HistoryPanel(open, items, activeId, actionsEnabled, onStart, onClose, onOpenConversation, onDelete)
}
