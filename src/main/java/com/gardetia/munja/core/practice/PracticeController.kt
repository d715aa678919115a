/*
 * Turns practice API outcomes into screen results, swapping failures for fixed friendly messages.
 * Both calls make one attempt with the caller's session token. On Unauthorized they ask the auth
 * port for a fresh token, retry once with a copied session, and persist that session only when the
 * retry gets a usable answer. Results that carry a session tell the caller which token to keep.
 */
package com.gardetia.munja.core.practice

import com.gardetia.munja.core.ports.AuthSession
import com.gardetia.munja.core.ports.PracticeApi
import com.gardetia.munja.core.ports.PracticeGenerateOutcome
import com.gardetia.munja.core.ports.PracticeTopicsOutcome
import com.gardetia.munja.core.ports.SessionStore
import com.gardetia.munja.core.session.Session

class PracticeController(
    private val api: PracticeApi,
    private val auth: AuthSession,
    private val store: SessionStore,
) {
    companion object {
        /** Friendly copy shown in place of a failure. */
        const val FRIENDLY = "Couldn't build this practice — give it another go."
        /**
         * Shown for any topics failure, in place of the generate copy.
         */
        const val TOPICS_FRIENDLY = "Couldn't load topic ideas right now."
    }

    /** Generates a practice quiz; on an expired token, refreshes once and retries. */
    suspend fun generate(
        session: Session, topic: String, count: Int, difficulty: Difficulty,
    ): PracticeGenResult {
        // A first-try success returns the incoming session unchanged and saves nothing.
        return when (val first = api.generate(session.idToken, topic, count, difficulty)) {
            is PracticeGenerateOutcome.Ok -> PracticeGenResult.Ready(first.quiz, session)
            is PracticeGenerateOutcome.OutOfScope -> PracticeGenResult.OutOfScope(first.message)
            is PracticeGenerateOutcome.Limited -> PracticeGenResult.Limited(first.message)
            is PracticeGenerateOutcome.Failure -> PracticeGenResult.Error(FRIENDLY)
            PracticeGenerateOutcome.Unauthorized -> {
                // If no fresh token comes back, the flow ends as SessionExpired without a second
                // API call.
                val fresh = auth.freshIdToken(true) ?: return PracticeGenResult.SessionExpired
                // Only the token changes; every other session field is kept from the caller's
                // copy.
                val freshSession = session.copy(idToken = fresh)
                when (val second = api.generate(freshSession.idToken, topic, count, difficulty)) {
                    is PracticeGenerateOutcome.Ok -> {
                        // The refreshed session is saved for Ok, OutOfScope and Limited, the
                        // replies where the new token was accepted.
                        store.save(freshSession); PracticeGenResult.Ready(second.quiz, freshSession)
                    }
                    is PracticeGenerateOutcome.OutOfScope -> {
                        store.save(freshSession); PracticeGenResult.OutOfScope(second.message)
                    }
                    is PracticeGenerateOutcome.Limited -> {
                        store.save(freshSession); PracticeGenResult.Limited(second.message)
                    }
                    // A second Unauthorized ends the retries, so generate makes at most two API
                    // calls.
                    PracticeGenerateOutcome.Unauthorized -> PracticeGenResult.SessionExpired
                    is PracticeGenerateOutcome.Failure -> PracticeGenResult.Error(FRIENDLY)
                }
            }
        }
    }

    /** Loads topic ideas; on an expired token, refreshes once and retries. */
    suspend fun topics(session: Session): PracticeTopicsResult {
        return when (val first = api.topics(session.idToken)) {
            is PracticeTopicsOutcome.Ok -> PracticeTopicsResult.Ready(first.subjects, session)
            is PracticeTopicsOutcome.Failure -> PracticeTopicsResult.Error(TOPICS_FRIENDLY)
            PracticeTopicsOutcome.Unauthorized -> {
                // Same refresh rule as generate: no token means SessionExpired, with no retry.
                val fresh = auth.freshIdToken(true) ?: return PracticeTopicsResult.SessionExpired
                val freshSession = session.copy(idToken = fresh)
                when (val second = api.topics(freshSession.idToken)) {
                    is PracticeTopicsOutcome.Ok -> {
                        // Here only Ok saves the refreshed session; Failure and a second
                        // Unauthorized leave the store unchanged.
                        store.save(freshSession); PracticeTopicsResult.Ready(second.subjects, freshSession)
                    }
                    PracticeTopicsOutcome.Unauthorized -> PracticeTopicsResult.SessionExpired
                    is PracticeTopicsOutcome.Failure -> PracticeTopicsResult.Error(TOPICS_FRIENDLY)
                }
            }
        }
    }
}
