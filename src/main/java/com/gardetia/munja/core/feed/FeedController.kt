/*
 * Wraps feed loading and interaction posting in the same retry rule: each call first uses the
 * session's ID token, and only an Unauthorized answer triggers one token refresh and one repeat of
 * the call. The store is written only when that repeated call succeeds; the controller saves
 * nothing on any other path. Callers should keep the session returned in Loaded or Posted for
 * their next call, since it may carry a new token.
 */
package com.gardetia.munja.core.feed

import com.gardetia.munja.core.ports.AuthSession
import com.gardetia.munja.core.ports.FeedApi
import com.gardetia.munja.core.ports.FeedFetchOutcome
import com.gardetia.munja.core.ports.InteractionOutcome
import com.gardetia.munja.core.ports.SessionStore
import com.gardetia.munja.core.session.Session

/**
 * Drives the feed IO. On an unauthorized response it refreshes the ID
 * token once and retries; a refreshed session is saved to the store and
 * returned with the result.
 */
class FeedController(
    private val api: FeedApi,
    private val auth: AuthSession,
    private val store: SessionStore,
) {
    suspend fun load(session: Session, limit: Int, exclude: List<String>): FeedLoadResult {
        val first = api.fetchFeed(session.idToken, limit, exclude)
        if (first is FeedFetchOutcome.Ok) {
            return FeedLoadResult.Loaded(first.cards, session = session)
        }
        if (first == FeedFetchOutcome.Unauthorized) {
            // A null refresh ends the load as SessionExpired without a second fetch.
            val fresh = refreshedSession(session) ?: return FeedLoadResult.SessionExpired
            val retried = api.fetchFeed(fresh.idToken, limit, exclude)
            return when (retried) {
                is FeedFetchOutcome.Ok -> {
                    // Saved only after the retry succeeds, so a refreshed token that is rejected
                    // again is not persisted here.
                    store.save(fresh)
                    FeedLoadResult.Loaded(retried.cards, session = fresh)
                }
                FeedFetchOutcome.Unauthorized -> FeedLoadResult.SessionExpired
                is FeedFetchOutcome.Failure -> FeedLoadResult.Error(FRIENDLY)
            }
        }
        // Reached on a first-attempt Failure; errors other than Unauthorized get no retry.
        return FeedLoadResult.Error(FRIENDLY)
    }

    suspend fun post(
        session: Session,
        events: List<OutgoingInteraction>,
    ): FeedPostResult {
        val first = api.postInteractions(session.idToken, events)
        if (first == InteractionOutcome.Ok) return FeedPostResult.Posted(session)
        if (first == InteractionOutcome.Unauthorized) {
            val fresh = refreshedSession(session) ?: return FeedPostResult.SessionExpired
            return when (api.postInteractions(fresh.idToken, events)) {
                InteractionOutcome.Ok -> {
                    store.save(fresh)
                    FeedPostResult.Posted(fresh)
                }
                InteractionOutcome.Unauthorized -> FeedPostResult.SessionExpired
                is InteractionOutcome.Failure -> FeedPostResult.Error(FRIENDLY)
            }
        }
        // As in load, a first Failure is returned at once as the friendly error.
        return FeedPostResult.Error(FRIENDLY)
    }

    /** Null means re-auth is needed. */
    private suspend fun refreshedSession(session: Session): Session? {
        val token = auth.freshIdToken(true) ?: return null
        // Only the ID token changes; every other session field is copied unchanged.
        return session.copy(idToken = token)
    }

    companion object {
        /** Message returned when loading or posting fails. */
        const val FRIENDLY = "Couldn't reach your feed right now — showing what we have."
    }
}
