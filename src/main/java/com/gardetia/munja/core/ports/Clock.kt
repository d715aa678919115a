package com.gardetia.munja.core.ports

/**
 * Injectable clock, so timing can be faked in tests.
 */
interface Clock {
    /** Current time in milliseconds. */
    fun nowMs(): Long
}
