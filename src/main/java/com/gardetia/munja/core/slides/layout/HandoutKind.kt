package com.gardetia.munja.core.slides.layout

/** Which kind of handout a deck gets. */
enum class HandoutKind { Figure, Equation, Recap, Homework }
