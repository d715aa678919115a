package com.gardetia.munja.testing

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * createComposeRule() hosts its content in androidx's ComponentActivity, which the
 * ui-test-manifest library registers in a Gradle build. Library manifests are not merged here, so
 * this registers it with Robolectric's package manager first:
 *
 *     val compose = createComposeRule()
 *     @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComposeHost()).around(compose)
 */
class RegisterComposeHost : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}

// The gateway answers on its own threads; the main looper runs the view models' continuations.
fun ComposeTestRule.waitFor(condition: () -> Boolean) =
    waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

fun ComposeTestRule.shows(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.waitFor(text: String) = waitFor { shows(text) }
