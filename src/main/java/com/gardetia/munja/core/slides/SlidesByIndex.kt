/*
 * Orders slides by ascending index, so index 2 sorts before index 5.
 */
package com.gardetia.munja.core.slides

internal class SlidesByIndex<T> : Comparator<Slide> {
    override fun compare(a: Slide, b: Slide): Int = compareValues(a.index, b.index)
}
