package com.gardetia.munja.core.feed

/**
 * Only Error carries data; Idle and Loading are singletons compared by identity.
 */
sealed interface FeedStatus {
    data object Idle : FeedStatus

    data object Loading : FeedStatus

    data class Error(val message: String) : FeedStatus
}
