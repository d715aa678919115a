/*
 * Holds the login card's submitting flag and optional error message.
 */
package com.gardetia.munja.ui.login

data class LoginUiState(val submitting: Boolean = false, val error: String? = null)
