package com.gardetia.munja

import com.gardetia.munja.core.session.Session

/** Which top-level screen to show. */
sealed interface Route {
    /** The login screen. */
    data object Login : Route

    /** A student session. */
    data class Chat(val session: Session) : Route

    /** A teacher session. */
    data class Teacher(val session: Session) : Route

    /** Auth resolution in flight. */
    data object Loading : Route
}
