package com.gardetia.munja.core.practice

/** One pair of a match question: [left] belongs with [right]. */
data class MatchPair(val left: String, val right: String)
