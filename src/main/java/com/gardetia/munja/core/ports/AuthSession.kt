package com.gardetia.munja.core.ports

/**
 * Abstracts the signed-in session: custom-token exchange and ID tokens.
 */
interface AuthSession {
    /** Uid of the signed-in user, or null when nobody is signed in. */
    fun currentUid(): String?

    /** Exchanges a custom token for a session and returns its ID token. */
    suspend fun exchangeCustomToken(customToken: String): String

    /** Returns an ID token, optionally forcing a refresh; null when there is no user or no token. */
    suspend fun freshIdToken(forceRefresh: Boolean): String?

    /**
     * Ends the session; afterwards currentUid and freshIdToken have no signed-in user to serve.
     */
    suspend fun signOut()
}
