package com.gardetia.munja.core.session

/** Pure state transitions for the session. */
object SessionReducer {

    /**
     * Any session becomes Active, with no check of the prior state.
     */
    fun active(session: Session): SessionState = SessionState.Active(session)

    /** First: refresh the token before bothering the student. */
    fun onUnauthorized(session: Session): SessionState = SessionState.NeedsRefresh(session)

    /** The refresh worked — carry straight on with the new token. */
    fun onRefreshed(session: Session, newToken: String): SessionState =
        SessionState.Active(session.copy(idToken = newToken))

    /** A second 401 after a refresh: stop and surface a re-auth, never a retry loop. */
    fun onUnauthorizedAfterRefresh(session: Session): SessionState = SessionState.Expired

    /**
     * Drops the session entirely, unlike NeedsRefresh which keeps it for the retry.
     */
    fun cleared(): SessionState = SessionState.LoggedOut
}
