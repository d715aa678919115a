/*
 * Checks how ChatController turns gateway chat outcomes into send results. A refused token is
 * refreshed and the chat is replayed once, and failures become fixed copy. The send helper builds
 * a gateway whose chat answers come from a Script keyed by the token it receives. The same
 * FakeAuth fills both auth parameters, and every call starts from STALE.
 */
package com.gardetia.munja.core.chat

import com.gardetia.munja.core.ports.ChatAction
import com.gardetia.munja.core.ports.ChatOutcome
import com.gardetia.munja.core.ports.ChatResult
import com.gardetia.munja.core.ports.FakeAuth
import com.gardetia.munja.core.ports.GatewayApi
import com.gardetia.munja.core.ports.STALE
import com.gardetia.munja.core.ports.Script
import com.gardetia.munja.core.ports.answerWith
import com.gardetia.munja.core.ports.assertRefreshOnce
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatControllerTest {
    private val ok = ChatOutcome.Ok(ChatResult(ChatAction.Answered, "Light travels."))

    private suspend fun send(auth: FakeAuth, script: Script): ChatSendResult {
        val gateway = object : GatewayApi {
            // None of these tests reach login, and error fails the test if it is ever called.
            override suspend fun login(studentId: String, password: String) = error("unused")
            override suspend fun chat(idToken: String, message: String, conversationId: String?): ChatOutcome =
                script.next(idToken)
        }
        return ChatController(gateway, auth, auth).send(STALE, "Why?", "c1")
    }

    @Test fun refusedTokenIsRefreshedOnce() =
        assertRefreshOnce(ChatOutcome.Unauthorized, ok, ChatSendResult.SessionExpired, { ChatSendResult.Replied(ok.result, it) }, ::send)

    @Test fun failuresBecomeFriendlyCopy() {
        // TooLong maps to its own TOO_LONG copy, while a Failure with any code maps to FRIENDLY.
        assertEquals(ChatSendResult.Error(ChatController.TOO_LONG), answerWith(ChatOutcome.TooLong, call = ::send))
        assertEquals(ChatSendResult.Error(ChatController.FRIENDLY), answerWith(ChatOutcome.Failure("500"), call = ::send))
        // A failed replay keeps no refreshed token.
        val auth = FakeAuth("fresh")
        // The first answer refuses the token, so the controller refreshes and replays, and the
        // replay then fails.
        val replay = answerWith(ChatOutcome.Unauthorized, ChatOutcome.Failure("500"), auth = auth, call = ::send)
        assertEquals(ChatSendResult.Error(ChatController.FRIENDLY), replay)
        assertTrue(auth.saved.isEmpty())
    }
}
