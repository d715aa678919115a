package com.gardetia.munja.ui.chat

/** Longest accepted single-turn chat message, counted in Kotlin characters. */
const val MAX_MESSAGE_CHARS: Int = 2_000
