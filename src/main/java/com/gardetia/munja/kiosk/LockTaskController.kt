package com.gardetia.munja.kiosk

import android.app.Activity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.gardetia.munja.core.ports.KioskController

/**
 * [KioskController] backed by Lock Task mode + immersive-sticky full-screen.
 * The controller holds the Activity, so both the lock-task flag and the
 * bar-hiding logic act on the screen that needs them.
 *
 * Failures from starting or stopping lock task are ignored, so the system-bar
 * handling always runs.
 */
class LockTaskController(private val activity: Activity) : KioskController {

    override fun enterLockTask() {
        // A failed start is discarded so the bars below are still hidden; the screen can then be
        // full-screen without actually being pinned.
        runCatching { activity.startLockTask() }
        // Immersive sticky: system bars hide, a swipe brings them back transiently,
        // then they hide again.
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        // The swipe behaviour is set before hiding so the bars come back only briefly on a swipe
        // and then hide again.
        WindowInsetsControllerCompat(activity.window, activity.window.decorView).apply {
            systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    override fun exitLockTask() {
        // A failure to stop is discarded for the same reason, so the bars are shown again either
        // way.
        runCatching { activity.stopLockTask() }
        // This only shows the bars; the decor-fits flag set on entry stays false, so content keeps
        // drawing behind them.
        WindowInsetsControllerCompat(activity.window, activity.window.decorView)
            .show(WindowInsetsCompat.Type.systemBars())
    }
}
