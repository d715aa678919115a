/*
 * Outcome of a feed post: a Session on success, an expired session, or an error message.
 */
package com.gardetia.munja.core.feed

import com.gardetia.munja.core.session.Session

sealed interface FeedPostResult {
    data class Posted(val session: Session) : FeedPostResult
    data object SessionExpired : FeedPostResult
    data class Error(val message: String) : FeedPostResult
}
