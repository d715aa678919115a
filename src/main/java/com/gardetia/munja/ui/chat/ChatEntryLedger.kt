package com.gardetia.munja.ui.chat

/**
 * Tracks which chat entries arrived while the screen was live. An entry is marked the first time
 * it is observed appended to the list while live. Entries already in the list when this ledger
 * first observes a count are not marked, and neither is anything added while not live.
 *
 * Claiming is single-use.
 */
internal class ChatEntryLedger {
    /**
     * Starts at -1 so the first observed count only sets a baseline and marks nothing.
     */
    private var lastCount = -1
    private val pending = mutableSetOf<Int>()

    fun observe(count: Int, live: Boolean) {
        val previous = lastCount
        // A repeated count changes nothing, so calling this on every recomposition is harmless.
        if (count == previous) return
        lastCount = count
        // Only a one-step append counts as an arrival.
        if (previous >= 0 && live && count == previous + 1) pending.add(count - 1)
    }

    /**
     * Removal makes claiming single-use; a second claim of the same index returns false.
     */
    fun claim(index: Int): Boolean = pending.remove(index)
}
