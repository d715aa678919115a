package com.gardetia.munja.core.slides

/** What a slide deck is generated *from*. */
enum class DeckSource { Curriculum, MyNotes, Topic, Photos }
