package com.gardetia.munja.ui.practice

/** Lifecycle of one multiple-choice button. */
private enum class OptionState { Idle, Picked, Correct, Wrong }
