package com.gardetia.munja.core.chat

/** Who authored a conversation message. */
enum class Author { Student, Munja }
