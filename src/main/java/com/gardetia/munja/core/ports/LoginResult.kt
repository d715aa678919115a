/*
 * Sealed login outcomes: Success carries a custom token and student profile, and four other cases
 * describe failures.
 */
package com.gardetia.munja.core.ports

/**
 * The result of a login attempt.
 */
sealed interface LoginResult {
    /**
     * Only role is optional and defaults to null.
     */
    data class Success(
        val customToken: String,
        val studentId: String,
        val displayName: String,
        val grade: Int,
        val role: String? = null,
    ) : LoginResult
    data object BadCredentials : LoginResult
    data class Blocked(val message: String) : LoginResult
    data object Malformed : LoginResult
    data class Failure(val reason: String) : LoginResult
}
