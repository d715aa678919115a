/*
 * Outcome of acknowledging slides: an updated session on success, an error message, or session
 * expiry.
 */
package com.gardetia.munja.core.slides

import com.gardetia.munja.core.session.Session

sealed interface SlidesAckResult {
    data class Ok(val session: Session) : SlidesAckResult
    data class Error(val message: String) : SlidesAckResult
    data object SessionExpired : SlidesAckResult
}
