package com.gardetia.munja.ui.notes

/** Which leg of the class → subject → chapter picker is showing. */
enum class PickerStep { Class, Subject, Chapter }
