/*
 * Pairs the kind of chat outcome with the text shown for it.
 */
package com.gardetia.munja.core.ports

data class ChatResult(val action: ChatAction, val text: String)
