package com.gardetia.munja.core.ports

/**
 * Abstracts the signed-in session: custom-token exchange and ID tokens.
 */
interface AuthSession {
    /** Uid of the signed-in user. */
    fun currentUid(): String

    /** Exchanges a custom token for a session and returns the uid. */
    suspend fun exchangeCustomToken(customToken: String): String

    /** Returns an ID token, optionally forcing a refresh. */
    suspend fun freshIdToken(forceRefresh: Boolean): String

    /**
     * Ends the session; afterwards currentUid and freshIdToken have no signed-in user to serve.
     */
    suspend fun signOut()
}
