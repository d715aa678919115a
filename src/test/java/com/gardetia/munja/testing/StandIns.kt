package com.gardetia.munja.testing

import com.gardetia.munja.core.session.LoginController
import com.gardetia.munja.core.session.LoginOutcome
import com.gardetia.munja.core.session.Session
import com.gardetia.munja.data.FileSessionStore
import com.gardetia.munja.data.FirebaseAuthSession
import com.gardetia.munja.data.OkHttpGatewayApi
import com.gardetia.munja.stub.gateway.GatewayStub
import com.google.firebase.auth.FirebaseAuth
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient

/** The stand-ins for tests: the gateway one on a free loopback port, and sign-in through it. */
object StandIns {
    // From stubs/users.json.
    const val STUDENT = "MUN-1000"
    const val PASSWORD = "sunflower7"
    const val TEACHER = "teacher.demo"
    const val TEACHER_PASSWORD = "chalkboard"
    const val BLOCKED = "MUN-1099"
    const val BLOCKED_PASSWORD = "paused"

    val http = OkHttpClient()
    private var stub: GatewayStub? = null

    /**
     * Starts the gateway stand-in once (per class loader: Robolectric's sandbox gets its own) and
     * points munja.gateway.url at it, on every call, so the app reaches the one of this loader.
     */
    @Synchronized
    fun gateway(): GatewayStub =
        (stub ?: GatewayStub.start().also { stub = it }).also { System.setProperty("munja.gateway.url", it.url) }

    /** Clears the sign-in stand-in's user. */
    fun signOut() = FirebaseAuth.getInstance().signOut()

    /** Logs in over loopback through LoginController, OkHttpGatewayApi, FirebaseAuthSession and a FileSessionStore. */
    fun login(studentId: String = STUDENT, password: String = PASSWORD): Session = runBlocking {
        val store = FileSessionStore(Files.createTempDirectory("munja-session").toFile())
        val outcome = LoginController(OkHttpGatewayApi(http, gateway().url), FirebaseAuthSession(), store).login(studentId, password)
        (outcome as LoginOutcome.Success).session
    }
}
