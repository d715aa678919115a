// A plain stand-in for the sign-in service (stubs/): only the members that FirebaseAuthSession
// calls. It signs in with a custom token issued and signed by the gateway stand-in
// ("<base64url uid>.<base64url signature>", see GatewayStub), taking the uid from it; it checks
// no signature itself, the gateway does that on every call.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import java.util.Base64

class FirebaseAuth private constructor() {
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCustomToken(token: String): Task<AuthResult> {
        val uid = uidOf(token) ?: return Task.failed(IllegalArgumentException("malformed custom token"))
        currentUser = FirebaseUser(uid, token)
        return Task.succeeded(AuthResult())
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance

        private fun uidOf(token: String): String? {
            val parts = token.split('.')
            if (parts.size != 2 || parts.any { it.isEmpty() }) return null
            return runCatching { String(Base64.getUrlDecoder().decode(parts[0]), Charsets.UTF_8) }
                .getOrNull()?.takeIf { it.isNotBlank() }
        }
    }
}
