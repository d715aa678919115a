package com.gardetia.munja.core.slides

/** A work-out prompt paired with its answer. */
data class WorkOutItem(val prompt: String, val answer: String)
