/*
 * Serves the Clock port with system wall-clock time as epoch milliseconds.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.ports.Clock

class AndroidClock : Clock {
    override fun nowMs(): Long = System.currentTimeMillis()
}
