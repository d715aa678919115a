/*
 * Adapts a per-conversation content-type function to the index form a lazy list asks for, reading
 * items when it is called.
 */
package com.gardetia.munja.ui.chat

import com.gardetia.munja.core.ports.ConversationMeta

internal fun ItemContentTypeAt(contentType: (ConversationMeta) -> Any?, items: List<ConversationMeta>): (Int) -> Any? =
    { i -> contentType(items[i]) }
