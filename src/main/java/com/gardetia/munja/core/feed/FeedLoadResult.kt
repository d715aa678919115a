/*
 * Outcome of a feed fetch: cards with a Session, an expired session, or an error message.
 */
package com.gardetia.munja.core.feed

import com.gardetia.munja.core.session.Session

sealed interface FeedLoadResult {
    data class Loaded(val cards: List<FeedCard>, val session: Session) : FeedLoadResult
    data object SessionExpired : FeedLoadResult
    data class Error(val message: String) : FeedLoadResult
}
