// A plain stand-in for the sign-in service's user (stubs/): only the members that
// FirebaseAuthSession calls. Its ID token is "<issue counter>:<custom token>"; a forced refresh
// (or the first call) issues a new one, which the gateway stand-in checks through the custom token.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import java.util.concurrent.atomic.AtomicLong

class FirebaseUser internal constructor(val uid: String, private val customToken: String) {
    private var idToken: String? = null

    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        val token = synchronized(this) {
            if (forceRefresh || idToken == null) idToken = "${issued.incrementAndGet()}:$customToken"
            idToken
        }
        return Task.succeeded(GetTokenResult(token))
    }

    private companion object {
        val issued = AtomicLong()
    }
}
