package com.gardetia.munja.core.slides

import com.gardetia.munja.core.ports.AuthSession
import com.gardetia.munja.core.ports.SessionStore
import com.gardetia.munja.core.session.Session
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/*
 * Holds the session in memory, refreshes its ID token on demand under a mutex,
 * and writes it through to SessionStore once, after the first refresh.
 */
internal class TokenLane(start: Session, private val auth: AuthSession, private val store: SessionStore) {
    private val mutex = Mutex()
    private var session: Session = start
    private var refreshed = false
    private var saved = false

    suspend fun current(): Session = mutex.withLock { session }

    /** Refreshes the token if [stale] still holds the current one; null when no fresh token was returned. */
    suspend fun refresh(stale: Session): Session? = mutex.withLock {
        // Compares against the caller's stale token so several callers failing at once trigger one
        // refresh; later callers get the already refreshed session.
        if (session.idToken != stale.idToken) return session // a concurrent caller already refreshed
        // On a null token the session and flags stay unchanged, so persist still saves nothing.
        val fresh = auth.freshIdToken(forceRefresh = true) ?: return null
        session = session.copy(idToken = fresh)
        refreshed = true
        session
    }

    /** Saves the session once, and only if it has been refreshed. */
    suspend fun persist() {
        // Claims the single save under the lock, but the write itself runs outside it; saved is
        // set before store.save, so a failing save is never retried.
        val latest = mutex.withLock { if (!refreshed || saved) null else { saved = true; session } } ?: return
        store.save(latest)
    }
}
