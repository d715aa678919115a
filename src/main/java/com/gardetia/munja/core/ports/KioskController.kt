package com.gardetia.munja.core.ports

/**
 * Enters and leaves kiosk lock-task mode.
 */
interface KioskController {
    /**
     * Pair each enter with exitLockTask, or the device stays locked in the app.
     */
    fun enterLockTask()
    fun exitLockTask()
}
