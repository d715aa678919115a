/*
 * One move row: label, text, tag box and body box.
 */
package com.gardetia.munja.core.slides.layout

data class PlanBackRow(val label: String, val text: String, val tag: SlideRect, val body: SlideRect)
