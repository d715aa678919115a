package com.gardetia.munja.core.ports

/** The five chat outcomes. */
enum class ChatAction {
    /**
     * Each outcome carries its own reply text in ChatResult, so callers switch on the action
     * rather than parsing text.
     */
    Answered,
    Redirected,
    Greeted,
    RateLimited,
    Blocked
}
