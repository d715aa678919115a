package com.gardetia.munja.core.ports

import com.gardetia.munja.core.session.Session

/** Persistence of the [Session]. */
interface SessionStore {
    /**
     * Returns a Session rather than null, so callers always get one.
     */
    suspend fun load(): Session
    suspend fun save(session: Session)
    suspend fun clear()
}
