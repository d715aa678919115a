package com.gardetia.munja.core.notes

import com.gardetia.munja.core.ports.AuthSession
import com.gardetia.munja.core.ports.SessionStore
import com.gardetia.munja.core.session.Session
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * One token lane. All requests in the lane share a mutex so a stale token is force-refreshed once;
 * a later caller holding the same stale session observes the rotated value and reuses it.
 */
internal class TokenLane(
    start: Session,
    private val auth: AuthSession,
    private val store: SessionStore,
) {
    private val mutex = Mutex()
    private var session: Session = start
    private var refreshed = false
    private var saved = false

    suspend fun current(): Session = mutex.withLock { session }

    suspend fun refresh(stale: Session): Session? {
        mutex.withLock {
            val current = session
            // A different token means another caller already rotated it, so that value is reused
            // instead of refreshing twice.
            if (current.idToken != stale.idToken) return current
            val token = auth.freshIdToken(true)
            if (token == null) {
                return null
            }
            session = current.copy(idToken = token)
            refreshed = true
            return session
        }
    }

    /** Saves the session once, and only after a refresh has rotated its token. */
    suspend fun persist() {
        val latest = mutex.withLock {
            // Returning inside the lock skips the save when nothing rotated or it was already
            // saved.
            if (!refreshed || saved) return
            // Marked before saving, so a failing save is not retried.
            saved = true
            session
        }
        // Saved outside the mutex so store latency never blocks token refreshes.
        store.save(latest)
    }
}
