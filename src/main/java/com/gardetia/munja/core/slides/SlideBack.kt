/*
 * Groups three strings, ask, doLine and watchFor, as one immutable value.
 */
package com.gardetia.munja.core.slides

data class SlideBack(
    val ask: String,
    val doLine: String,
    val watchFor: String,
)
