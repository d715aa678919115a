package com.gardetia.munja.ui.chat

import com.gardetia.munja.core.ports.ConversationMeta

// Default content type for list items: none.
internal fun DefaultContentType(): (ConversationMeta) -> Any? =
    { null }
