package com.gardetia.munja.core.slides.layout

import com.gardetia.munja.core.slides.SlideBlock

/** One placed handout section: its kind, the block it carries and the [SlideRect] it fills. */
data class HandoutSection(
    val kind: HandoutKind,
    val block: SlideBlock,
    val box: SlideRect,
)
