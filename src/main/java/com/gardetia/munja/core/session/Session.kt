package com.gardetia.munja.core.session

/**
 * What the app runs on after a successful sign-in.
 *
 * [idToken] is the token obtained by exchanging the login endpoint's custom token.
 */
data class Session(
    val studentId: String,
    val displayName: String,
    val grade: Int,
    val idToken: String,
    /** The role resolved at sign-in. */
    val role: UserRole = UserRole.Student,
)
