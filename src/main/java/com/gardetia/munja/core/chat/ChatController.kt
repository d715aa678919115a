package com.gardetia.munja.core.chat

import com.gardetia.munja.core.ports.AuthSession
import com.gardetia.munja.core.ports.ChatOutcome
import com.gardetia.munja.core.ports.GatewayApi
import com.gardetia.munja.core.ports.SessionStore
import com.gardetia.munja.core.session.Session

/**
 * Sends a turn to the gateway, handling the unauthorized → force-refresh → exactly-one-retry logic.
 *
 * The retried request creates a NEW session value (with the fresh idToken) passed explicitly
 * into the retry — it does NOT mutate the caller's.
 *
 * - Unauthorized → [AuthSession.freshIdToken(forceRefresh = true)]
 *             - if it returns null → [ChatSendResult.SessionExpired]
 *             - if it returns a token → build a NEW session, retry the chat request once
 *                 - retry Ok           → [ChatSendResult.Replied] (and [SessionStore.save] the new session)
 *                 - retry Unauthorized → [ChatSendResult.SessionExpired]
 *                 - retry other        → [ChatSendResult.Error]
 * - Ok      → [ChatSendResult.Replied]
 * - TooLong → [ChatSendResult.Error] (tooLong message)
 * - Failure → [ChatSendResult.Error] (friendly message)
 *
 * Kept UI-agnostic: no Android imports, driven only by the injected ports.
 */
class ChatController(
    private val gateway: GatewayApi,
    private val auth: AuthSession,
    private val store: SessionStore,
) {
    /**
     * Send a single student turn. Pure logic — the caller owns dispatching [ChatEvent].
     */
    suspend fun send(
        session: Session,
        message: String,
        conversationId: String,
    ): ChatSendResult {
        // The first attempt uses the caller's token as-is; a stale token is only refreshed after
        // the gateway answers Unauthorized.
        val outcome = gateway.chat(session.idToken, message, conversationId)
        return when (outcome) {
            is ChatOutcome.Ok ->
                ChatSendResult.Replied(outcome.result, session)

            // Unauthorized is handled separately because only this outcome triggers a token
            // refresh.
            ChatOutcome.Unauthorized ->
                retryWithFreshToken(session, message, conversationId)

            ChatOutcome.TooLong ->
                ChatSendResult.Error(TOO_LONG)

            is ChatOutcome.Failure ->
                ChatSendResult.Error(FRIENDLY)
        }
    }

    private suspend fun retryWithFreshToken(
        session: Session,
        message: String,
        conversationId: String,
    ): ChatSendResult {
        // A null token means the refresh failed, so the user is sent to sign-in instead of
        // retrying with the old token.
        val freshToken = auth.freshIdToken(forceRefresh = true)
            ?: return ChatSendResult.SessionExpired
        // Produce a NEW session value — do not mutate the caller's.
        val updated = session.copy(idToken = freshToken)
        // This is the only retry, because a second Unauthorized ends in SessionExpired rather than
        // another refresh.
        return when (val retryOutcome = gateway.chat(updated.idToken, message, conversationId)) {
            is ChatOutcome.Ok -> {
                // The refreshed session is stored only after the gateway accepts it, so a token
                // that fails the retry is never kept.
                store.save(updated)
                ChatSendResult.Replied(retryOutcome.result, updated)
            }
            ChatOutcome.Unauthorized -> ChatSendResult.SessionExpired
            ChatOutcome.TooLong -> ChatSendResult.Error(TOO_LONG)
            is ChatOutcome.Failure -> ChatSendResult.Error(FRIENDLY)
        }
    }

    /**
     * This copy is shown to the user directly, so changing it changes what the user sees.
     */
    companion object {
        /** Friendly, non-dead-end error copy shown to the user. */
        const val FRIENDLY = "I can't reach your studies right now \u2014 let's try again."

        /** Error copy for an oversized message. */
        const val TOO_LONG = "That message is a bit long \u2014 try a shorter question."
    }
}
