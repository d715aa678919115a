/*
 * Carries a Marathi flag, default false, and an optional kicker, default null.
 */
package com.gardetia.munja.core.slides.layout

data class SlideContext(val marathi: Boolean = false, val kicker: String? = null)
