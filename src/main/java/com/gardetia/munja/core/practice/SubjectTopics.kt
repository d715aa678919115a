package com.gardetia.munja.core.practice

/** One subject: its [name] and the names of its [chapters]. */
data class SubjectTopics(val name: String, val chapters: List<String>)
