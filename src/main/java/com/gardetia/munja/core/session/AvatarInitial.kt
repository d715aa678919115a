package com.gardetia.munja.core.session

/**
 * The letter shown in a minimal avatar disc.
 *
 * Blank input degrades to a neutral mark instead of an exception.
 */
fun avatarInitial(displayName: String): String =
    displayName.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
