package com.gardetia.munja.core.chat

/** Kind of a chat message. */
enum class MessageKind {
    /**
     * Normal is the default kind for a Message unless one is given.
     */
    Normal,
    Redirect,
    RateLimited,
    Blocked,
    Error,
}
