/*
 * ChatEntryLedger is fed message counts, each flagged live or not, and claim(index) reports
 * whether that index arrived as a one-step append seen while live. A true answer is given once
 * only.
 */
package com.gardetia.munja.ui.chat

import org.junit.Assert.assertEquals
import org.junit.Test

class ChatEntryLedgerTest {
    @Test
    fun `only a one-step append seen while live is marked, and a claim is single-use`() {
        val ledger = ChatEntryLedger()
        ledger.observe(3, live = true) // restored history: a baseline only
        // Going from 3 to 4 while not live marks nothing.
        ledger.observe(4, live = false)
        // Going from 4 to 5 while live marks index 4, the new message's zero-based position.
        ledger.observe(5, live = true)
        ledger.observe(5, live = true)
        ledger.observe(7, live = true) // a jump is no arrival
        // Only index 4 is marked; repeating count 5 and jumping to 7 add nothing.
        assertEquals(listOf(false, false, false, true, false, false), (1..6).map(ledger::claim))
        assertEquals(false, ledger.claim(4))
    }
}
