/*
 * Robolectric tests that drive MainActivity from the login screen, with StandIns standing for the
 * gateway and the sign-in service. Every test starts signed out (@Before) and launches the
 * activity through start(). start() closes any earlier scenario first, so a second call acts like
 * reopening a closed app, and @After closes the last one. stored() reads the persisted session
 * synchronously so tests can assert it is cleared. logIn is internal so other tests in the module,
 * such as the app-start test, log in the same way.
 */
package com.gardetia.munja

import android.app.ActivityManager
import android.content.Context
import android.os.Looper
import android.view.WindowInsets.Type.systemBars
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.gardetia.munja.kiosk.LockTaskController
import com.gardetia.munja.testing.StandIns
import com.gardetia.munja.testing.shows
import com.gardetia.munja.testing.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Logs in on the login screen, as a user would. */
internal fun ComposeTestRule.logIn(id: String, password: String) {
    // Waits for the login button first. The tap on the root then skips the intro before any field
    // is typed into.
    waitFor("Let's Go!")
    onRoot().performClick() // skips the intro
    // Relies on the login screen's text fields coming in this order: ID first, password second.
    val fields = onAllNodes(hasSetTextAction())
    fields[0].performTextInput(id)
    fields[1].performTextInput(password)
    onNodeWithText("Let's Go!").performClick()
}

/** Every job from MainActivity, the app's start, against the gateway and sign-in stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null
    private val app get() = ApplicationProvider.getApplicationContext<MunjaApplication>()

    companion object {
        // Before Robolectric creates MunjaApplication, whose container reads munja.gateway.url.
        @BeforeClass @JvmStatic fun gateway() { StandIns.gateway() }
    }

    @Before fun signedOut() = StandIns.signOut()

    @After fun close() { scenario?.close() }

    /** Starts MainActivity afresh (a new AppViewModel), as after the app was closed. */
    private fun start() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * runBlocking lets a test read the session store inline, between UI steps.
     */
    private fun stored() = runBlocking { app.container.sessionStore.load() }

    /**
     * Goes through the back-pressed dispatcher, so the screen's BackHandlers react as they do to a
     * real Back press.
     */
    private fun back() = scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun aStoredSessionReopensItsShellUnlessTheSignInDiffersOrHasNoToken() {
        start()
        compose.logIn(StandIns.STUDENT, StandIns.PASSWORD)
        compose.waitFor("Hi Kiran! Ask me anything about your studies.")
        // A fresh launch with the stored session must land in the chat without the login screen.
        start()
        compose.waitFor("Hi Kiran! Ask me anything about your studies.")
        compose.onNodeWithText("Let's Go!").assertDoesNotExist()

        StandIns.signOut()
        start()
        compose.waitFor("Let's Go!")

        // A sign-in for a different user must also send the app to login and leave no stored
        // session and no current uid.
        StandIns.login("MUN-1001", "river42")
        start()
        compose.waitFor("Let's Go!")
        assertNull(stored())
        assertNull(app.container.auth.currentUid())
    }

    @Test
    fun theStudentRailTheFeedsAskMunjaProfileAndLogOut() {
        start()
        compose.logIn(StandIns.STUDENT, StandIns.PASSWORD)
        compose.waitFor("Hi Kiran! Ask me anything about your studies.")
        compose.onNodeWithText("Practice").performClick()
        compose.waitFor("Level")
        compose.onNodeWithText("Chat").performClick()
        compose.waitFor("Hi Kiran! Ask me anything about your studies.")
        compose.onNodeWithText("HUB").performClick()
        compose.waitFor("Your mind maps")
        // The feed card's Ask Munja leads to the chat: its icon sits above the label.
        compose.onNodeWithText("Feed").performClick()
        compose.waitFor("Ask Munja")
        // Clicks 24 dp above the top of the first "Ask Munja" label, at its horizontal centre,
        // where the icon sits.
        compose.onAllNodesWithText("Ask Munja").onFirst().performTouchInput { click(Offset(centerX, -24.dp.toPx())) }
        compose.waitFor("Hi Kiran! Ask me anything about your studies.")

        compose.onNodeWithText("K").performClick()
        compose.onNodeWithText("Student ID").assertExists()
        back()
        compose.waitFor { !compose.shows("Student ID") }
        compose.onNodeWithText("Hi Kiran! Ask me anything about your studies.").assertExists()

        compose.onNodeWithText("K").performClick()
        compose.onNodeWithText("Log out").performClick()
        // Stay must dismiss the dialog without logging out; the real log out follows.
        compose.onNodeWithText("Stay").performClick()
        compose.onNodeWithText("Log out of Munja?").assertDoesNotExist()
        compose.onNodeWithText("Log out").performClick()
        // Two "Log out" nodes exist at this point, and only the one inside the dialog confirms.
        compose.onNode(hasText("Log out") and hasAnyAncestor(isDialog())).performClick()
        compose.waitFor("Let's Go!")
        assertNull(stored())
        assertNull(app.container.auth.currentUid())
    }

    @Test
    fun aTeacherGetsTheTeacherShellItsRailQuestionsToastProfileAndLogOut() {
        start()
        compose.logIn(StandIns.TEACHER, StandIns.TEACHER_PASSWORD)
        compose.waitFor("Make notes")
        start()
        compose.waitFor("Make notes")
        compose.onNodeWithText("Slides").performClick()
        compose.waitFor("Make a period")
        // With the clock stepped by hand, the toast must be up 1 s after the tap and gone 4 s
        // after it.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("Questions").performClick()
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("Questions is coming soon. Notes and Slides are ready today.").assertExists()
        compose.mainClock.advanceTimeBy(3_000)
        compose.onNodeWithText("Questions is coming soon. Notes and Slides are ready today.").assertDoesNotExist()
        compose.mainClock.autoAdvance = true
        compose.onNodeWithText("Make a period").assertExists()
        compose.onNodeWithText("Notes").performClick()
        compose.waitFor("Make notes")

        compose.onNodeWithText("M").performClick()
        compose.onNodeWithText("Teacher ID").assertExists()
        compose.onNodeWithText("Log out").performClick()
        compose.onNode(hasText("Log out") and hasAnyAncestor(isDialog())).performClick()
        compose.waitFor("Let's Go!")
        assertNull(stored())
    }

    @Test
    fun aTokenRefusedTwiceReturnsToLogin() {
        start()
        compose.logIn(StandIns.STUDENT, StandIns.PASSWORD)
        compose.waitFor("Hi Kiran! Ask me anything about your studies.")
        assertEquals(StandIns.STUDENT, stored()!!.studentId)
        // Revoking the token makes the gateway refuse it, so sending a message must end on the
        // login screen with the stored session cleared.
        StandIns.gateway().revoke(StandIns.STUDENT)
        compose.onNode(hasSetTextAction()).performTextInput("Motion and force")
        compose.onNodeWithContentDescription("Send message").performClick()
        compose.waitFor("Let's Go!")
        assertNull(stored())
    }

    @Test
    fun kioskLocksTheTaskAndHidesTheSystemBars() {
        start()
        val manager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        lateinit var kiosk: LockTaskController
        var bars: () -> Boolean = { false }
        // The controller is built on the live activity. bars reads whether the window asks for
        // every system bar to be visible.
        scenario!!.onActivity { activity ->
            kiosk = LockTaskController(activity)
            // The system bars the window asks the system to show.
            bars = { activity.window.insetsController!!.requestedVisibleTypes and systemBars() == systemBars() }
        }
        // Checks the lock-task mode and bar visibility together. The main looper is idled after
        // each switch so the posted changes land before the check.
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE to true, manager.lockTaskModeState to bars())
        kiosk.enterLockTask()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED to false, manager.lockTaskModeState to bars())
        kiosk.exitLockTask()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE to true, manager.lockTaskModeState to bars())
    }
}
