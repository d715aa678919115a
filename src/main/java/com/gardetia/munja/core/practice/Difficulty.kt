package com.gardetia.munja.core.practice

/** Difficulty options for a generated practice quiz. */
enum class Difficulty { EASY, MEDIUM, HARD, MIXED }
