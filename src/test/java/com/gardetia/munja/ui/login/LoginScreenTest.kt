package com.gardetia.munja.ui.login

import android.app.Application
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.gardetia.munja.core.session.LoginController
import com.gardetia.munja.core.session.Session
import com.gardetia.munja.data.FileSessionStore
import com.gardetia.munja.data.FirebaseAuthSession
import com.gardetia.munja.data.OkHttpGatewayApi
import com.gardetia.munja.testing.RegisterComposeHost
import com.gardetia.munja.testing.StandIns
import com.gardetia.munja.testing.waitFor
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The login screen on its reference landscape layout, against the gateway and sign-in stand-ins.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h800dp-land")
class LoginScreenTest {
    /**
     * Order 0 makes RegisterComposeHost the outer rule, applied before the compose rule at order 1
     * and torn down after it.
     */
    @get:Rule(order = 0) val host = RegisterComposeHost()
    @get:Rule(order = 1) val compose = createComposeRule()

    /**
     * A fresh temp directory for each test instance, so load sees nothing written by other tests.
     */
    private val store = FileSessionStore(Files.createTempDirectory("munja-login").toFile())
    /**
     * Set only by the view model's success callback; null means no session was handed up.
     */
    private var loggedIn: Session? = null

    @Before
    fun setUp() {
        StandIns.signOut()
        // As AppContainer wires it: the gateway client, the sign-in session and the session store.
        val controller = LoginController(OkHttpGatewayApi(StandIns.http, StandIns.gateway().url), FirebaseAuthSession(), store)
        val vm = LoginViewModel(controller) { loggedIn = it }
        compose.setContent { LoginScreen(vm) }
        // A tap skips the intro; until it ends an overlay takes every tap.
        compose.onRoot().performClick()
    }

    private fun submit(id: String, password: String) {
        val fields = compose.onAllNodes(hasSetTextAction())
        // An empty value is skipped rather than typed, so that field keeps whatever it already
        // held; fields[0] is the ID and fields[1] the password, by their order on screen.
        if (id.isNotEmpty()) fields[0].performTextInput(id)
        if (password.isNotEmpty()) fields[1].performTextInput(password)
        // The button is clicked even when disabled; the empty-field test relies on that click
        // doing nothing.
        compose.onNodeWithText("Let's Go!").performClick()
    }

    /**
     * The eye toggle's content description flips from Show to Hide; the login then hands up the
     * display name and persists the student id.
     */
    @Test
    fun logsInThroughTheGatewayAndHandsTheSessionUp() {
        compose.onNodeWithContentDescription("Show password").performClick()
        compose.onNodeWithContentDescription("Hide password").assertExists()
        submit(StandIns.STUDENT, StandIns.PASSWORD)
        compose.waitFor { loggedIn != null }
        assertEquals("Kiran", loggedIn!!.displayName)
        // store.load is a suspend call, so it is read with runBlocking.
        assertEquals(StandIns.STUDENT, runBlocking { store.load() }!!.studentId)
    }

    @Test
    fun emptyFieldIsRefusedAndWrongPasswordShowsTheErrorChip() {
        submit(StandIns.STUDENT, "")
        compose.onNodeWithText("Let's Go!").assertIsNotEnabled()
        // The ID typed by the first submit stays in fields[0], and only the password field is
        // filled, so this sends the student's ID with a wrong password.
        submit("", "not-the-password")
        compose.waitFor("That ID or password didn't match. Let's try again!")
        assertNull(loggedIn)
        // After the refusal, neither the callback nor the store holds a session.
        assertNull(runBlocking { store.load() })
    }

    @Test
    fun blockedAccountShowsItsMessage() {
        submit(StandIns.BLOCKED, StandIns.BLOCKED_PASSWORD)
        compose.waitFor("This account is paused. Please speak to your class teacher.")
        assertNull(loggedIn)
    }
}
