/*
 * Adapts a per-conversation key function to an index lookup; an index outside items throws.
 */
package com.gardetia.munja.ui.chat

import com.gardetia.munja.core.ports.ConversationMeta

internal fun ItemKeyAt(key: (ConversationMeta) -> Any, items: List<ConversationMeta>): (Int) -> Any =
    { i -> key(items[i]) }
