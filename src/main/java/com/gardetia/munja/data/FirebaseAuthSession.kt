/*
 * Adapts Firebase Authentication to the AuthSession port, turning SDK Tasks into suspending calls
 * through await; the other methods read or clear the signed-in user.
 */
package com.gardetia.munja.data

import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.gardetia.munja.core.ports.AuthSession
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

class FirebaseAuthSession(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
) : AuthSession {

    /**
     * Sign-in completes before currentUser is read, so the user exists; a failed sign-in throws
     * from await first.
     */
    override suspend fun exchangeCustomToken(customToken: String): String {
        await(auth.signInWithCustomToken(customToken))
        return await(auth.currentUser!!.getIdToken(false)).token!!
    }

    override suspend fun freshIdToken(forceRefresh: Boolean): String? {
        val user = auth.currentUser ?: return null
        return try {
            await(user.getIdToken(forceRefresh)).token
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null // token fetch failed; report as no token
        }
    }

    override fun currentUid(): String? = auth.currentUser?.uid

    override suspend fun signOut() {
        auth.signOut()
    }

    // SDK Task -> suspending result, propagating failure (e.g. network/auth error).
    private suspend fun <T> await(task: Task<T>): T = suspendCancellableCoroutine { cont ->
        task.addOnSuccessListener { cont.resume(it) }
        // The first listener to fire resumes the coroutine, once.
        task.addOnFailureListener { cont.resumeWithException(it) }
    }
}
