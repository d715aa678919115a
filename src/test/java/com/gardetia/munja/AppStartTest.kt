package com.gardetia.munja

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.core.view.drawToBitmap
import com.gardetia.munja.testing.StandIns
import com.gardetia.munja.testing.waitFor
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, as `./start` runs it against the gateway stand-in it started (munja.gateway.url
 * given); in the suite, against StandIns' one. The first screen is left in target/first-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    companion object {
        // Before Robolectric creates MunjaApplication, whose container reads munja.gateway.url.
        @BeforeClass @JvmStatic fun gateway() {
            if (System.getProperty("munja.gateway.url") == null) StandIns.gateway()
        }
    }

    @Test
    fun firstStartShowsTheLoginScreenAndAStudentLogsIntoChat() {
        compose.mainClock.advanceTimeBy(8_000) // the intro plays out
        compose.onNodeWithText("Let's Go!").assertExists()
        val shot = File("target/first-screen.png").absoluteFile
        val bitmap = compose.runOnUiThread { compose.activity.window.decorView.drawToBitmap() }
        shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("First screen: $shot (gateway ${System.getProperty("munja.gateway.url")})")

        compose.logIn(StandIns.STUDENT, StandIns.PASSWORD)
        compose.waitFor("Hi Kiran! Ask me anything about your studies.")
    }
}
