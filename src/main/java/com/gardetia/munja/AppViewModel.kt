package com.gardetia.munja

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gardetia.munja.core.ports.AuthSession
import com.gardetia.munja.core.ports.SessionStore
import com.gardetia.munja.core.session.Session
import com.gardetia.munja.core.session.UserRole
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Decides the start route: restores the stored session, logs out on a uid mismatch with the
 * signed-in user, and falls back to login when the token refresh yields no token.
 */
class AppViewModel(
    private val sessionStore: SessionStore,
    private val auth: AuthSession,
) : ViewModel() {

    private val _route = MutableStateFlow<Route>(Route.Loading)
    val route: StateFlow<Route> = _route

    init { resume() }

    private fun resume(): Job =
        viewModelScope.launch {
            val stored = sessionStore.load()
            if (stored == null) { _route.value = Route.Login; return@launch }

            val uid = auth.currentUid()
            if (uid != null && uid != stored.studentId) {
                // Signed-in user differs from the stored profile - logout.
                auth.signOut(); sessionStore.clear(); _route.value = Route.Login; return@launch
            }

            // Refresh the token; any failure other than cancellation sends the user to login.
            val token = runCatching { auth.freshIdToken(false) }
                .onFailure { if (it is CancellationException) throw it }
                .getOrNull()
            _route.value = if (token != null) shellFor(stored.copy(idToken = token)) else Route.Login
        }

    /** Called after a successful login/register \u2192 into the shell. The session's role
     *  decides which shell opens. */
    fun onLoggedIn(session: Session) { _route.value = shellFor(session) }

    /** Teacher -> teacher shell, anyone else -> chat shell. */
    private fun shellFor(session: Session): Route =
        if (session.role == UserRole.Teacher) Route.Teacher(session) else Route.Chat(session)

    /** Signs out, clears the stored session and returns to login. */
    fun onExpiredOrLogout(): Job =
        viewModelScope.launch {
            auth.signOut(); sessionStore.clear(); _route.value = Route.Login
        }
}
