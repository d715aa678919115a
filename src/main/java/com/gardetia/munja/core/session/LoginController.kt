/*
 * Turns a gateway sign-in reply into a LoginOutcome. On success it exchanges the custom token for
 * an ID token, builds a Session whose role comes from UserRole.fromWire, and saves it before
 * returning. The exchange must finish first because its result becomes idToken. Every other reply
 * maps to Invalid or Error without touching the store.
 */
package com.gardetia.munja.core.session

import com.gardetia.munja.core.ports.AuthSession
import com.gardetia.munja.core.ports.GatewayApi
import com.gardetia.munja.core.ports.LoginResult
import com.gardetia.munja.core.ports.SessionStore

/**
 * Client-side login flow.
 *
 * Signs in through [GatewayApi], exchanges the returned custom token via [AuthSession] and
 * persists the resulting session in [SessionStore] on `Success`.
 */
class LoginController(
    private val gateway: GatewayApi,
    private val auth: AuthSession,
    private val store: SessionStore,
) {

    suspend fun login(studentId: String, password: String): LoginOutcome =
        when (val result = gateway.login(studentId, password)) {
            is LoginResult.Success -> {
                // If the exchange throws, nothing is saved and the exception propagates out of
                // login.
                val idToken = auth.exchangeCustomToken(result.customToken)
                val session =
                    Session(
                        studentId = result.studentId,
                        displayName = result.displayName,
                        grade = result.grade,
                        idToken = idToken,
                        role = UserRole.fromWire(result.role),
                    )
                store.save(session)
                LoginOutcome.Success(session)
            }
            // Blocked shows the gateway's own message, while Failure shows FRIENDLY.
            LoginResult.BadCredentials,
            LoginResult.Malformed,
            -> LoginOutcome.Invalid
            is LoginResult.Blocked -> LoginOutcome.Error(result.message)
            is LoginResult.Failure -> LoginOutcome.Error(FRIENDLY)
        }

    companion object {
        const val FRIENDLY =
            "I can't sign you in right now — let's try again in a moment."
    }
}
