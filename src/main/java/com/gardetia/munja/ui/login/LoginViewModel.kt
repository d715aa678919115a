/*
 * Turns a submitted ID and password into one login attempt on the view model's scope. Each stage
 * is published as a LoginUiState through a read-only StateFlow, and the session goes to a callback
 * on success.
 */
package com.gardetia.munja.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gardetia.munja.core.session.LoginController
import com.gardetia.munja.core.session.LoginOutcome
import com.gardetia.munja.core.session.Session
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Drives the login card: runs the [LoginController] and exposes submitting/error state. */
class LoginViewModel(
    private val controller: LoginController,
    private val onSuccess: (Session) -> Unit,
) : ViewModel() {

    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state

    fun submit(studentId: String, password: String) {
        // While an attempt is running, repeat taps are ignored, so only one login runs at a time.
        if (_state.value.submitting) return
        // Replacing the whole state also clears any earlier error.
        _state.value = LoginUiState(submitting = true)
        viewModelScope.launch {
            // Only the ID is trimmed, so " a1 " becomes "a1"; the password is sent as typed.
            when (val outcome = controller.login(studentId.trim(), password)) {
                is LoginOutcome.Success -> {
                    _state.value = LoginUiState()
                    // The state is already idle before the callback runs.
                    onSuccess(outcome.session)
                }
                LoginOutcome.Invalid -> _state.value = LoginUiState(submitting = false, error = "That ID or password didn't match. Let's try again!")
                is LoginOutcome.Error -> _state.value = LoginUiState(submitting = false, error = outcome.message)
            }
        }
    }
}
