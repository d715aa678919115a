package com.gardetia.munja.ui.feed

/** Number of cards requested per load. */
internal const val FEED_PAGE_SIZE = 10
