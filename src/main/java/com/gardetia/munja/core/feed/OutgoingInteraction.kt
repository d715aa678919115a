/*
 * Records one interaction's kind and item id, plus an optional chosen index or reaction.
 */
package com.gardetia.munja.core.feed

data class OutgoingInteraction(
    val kind: String,
    val itemId: String,
    val chosenIndex: Int? = null,
    val reaction: String? = null,
)
