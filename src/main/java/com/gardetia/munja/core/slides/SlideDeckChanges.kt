package com.gardetia.munja.core.slides

import com.gardetia.munja.core.notes.NoteLanguage

/** Indices of this deck's slides that are new or differ from the slide at the same index in [previous], ascending. */
fun SlideDeck.changedSince(previous: SlideDeck): List<Int> =
    slides.filter { it != previous.slideAt(it.index) }.map { it.index }.distinct().sorted()

/** The same deck with [spareSeconds] recomputed from the period and the planned slides. */
fun SlideDeck.withRecomputedSpare(): SlideDeck =
    copy(spareSeconds = SlidesLimits.spareSecondsFor(durationMinutes, plannedSeconds))

/** The same deck with the slide at [slide]'s index replaced by it. */
fun SlideDeck.withSlide(slide: Slide): SlideDeck =
    copy(slides = slides.map { if (it.index == slide.index) slide else it })

/** A note's language as a deck language. */
fun toSlideLanguage(language: NoteLanguage): SlideLanguage = SlideLanguage.fromWire(language.wire)
