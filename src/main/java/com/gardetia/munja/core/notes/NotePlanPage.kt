package com.gardetia.munja.core.notes

/** One page of a [NotePlan]: its title, kicker and block outline. */
data class NotePlanPage(
    val title: String,
    val kicker: String,
    val outline: List<NoteBlockType>,
)
