package com.gardetia.munja.core.ports

import com.gardetia.munja.core.session.Session

/** Persistence of the [Session]. */
interface SessionStore {
    /**
     * Returns the saved Session, or null when none is stored.
     */
    suspend fun load(): Session?
    suspend fun save(session: Session)
    suspend fun clear()
}
