package com.gardetia.munja.core.session

/** Result of a sign-in attempt: a session, an invalid-credentials "no", or an error message. */
sealed interface LoginOutcome {

    /**
     * Only produced after the token exchange and save have both completed.
     */
    data class Success(val session: Session) : LoginOutcome

    /** Bad credentials or malformed input. */
    data object Invalid : LoginOutcome

    /** Any other failure; carries the message to show. */
    data class Error(val message: String) : LoginOutcome
}
