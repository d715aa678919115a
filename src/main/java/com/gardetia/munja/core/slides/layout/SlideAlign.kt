/*
 * Three alignment choices: start, center or end.
 */
package com.gardetia.munja.core.slides.layout

enum class SlideAlign { Start, Center, End }
