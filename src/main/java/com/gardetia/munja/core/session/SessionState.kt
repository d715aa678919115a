package com.gardetia.munja.core.session

/**
 * Where the session is: signed in, awaiting a token refresh, expired, or signed out.
 */
sealed interface SessionState {

    /**
     * Has no session, so sessionOrNull returns null.
     */
    data object LoggedOut : SessionState

    /**
     * Active and NeedsRefresh both hold a session; sessionOrNull treats them alike.
     */
    data class Active(val session: Session) : SessionState

    /** A request was rejected as unauthorized; the token needs a refresh. */
    data class NeedsRefresh(val session: Session) : SessionState

    /** Still unauthorized after a refresh; the user has to sign in again. */
    data object Expired : SessionState

    /** The session this state is running on, if there is one. */
    fun sessionOrNull(): Session? =
        when (this) {
            is Active -> session
            is NeedsRefresh -> session
            else -> null
        }
}
