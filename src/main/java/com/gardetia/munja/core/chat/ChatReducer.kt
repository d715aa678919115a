/*
 * Folds each chat event into a new state by copying: a sent turn appends the student's message and
 * sets typing, a reply appends a parsed Munja message and returns to idle, and a failure sets only
 * the error status.
 */
package com.gardetia.munja.core.chat

import com.gardetia.munja.core.markdown.MarkdownParser
import com.gardetia.munja.core.ports.ChatAction
import com.gardetia.munja.core.ports.ChatResult

/** Pure state reduction — no side effects. */
object ChatReducer {
    /**
     * A failure keeps the messages list as it is, so the student's unanswered turn stays in the
     * list.
     */
    fun reduce(state: ChatState, event: ChatEvent): ChatState = when (event) {
        is ChatEvent.Send -> state.copy(
            messages = state.messages + Message(Author.Student, event.text),
            status = ChatStatus.Typing,
        )
        is ChatEvent.Received -> state.copy(
            messages = state.messages + event.result.toMunjaMessage(),
            status = ChatStatus.Idle,
        )
        is ChatEvent.Failed -> state.copy(
            status = ChatStatus.Error(event.message),
        )
    }

    private fun ChatResult.toMunjaMessage(): Message =
        Message(
            author = Author.Munja,
            plain = text,
            blocks = MarkdownParser.parse(text),
            kind = when (action) {
                // Answered and Greeted share the normal kind, while each other action maps to its
                // own kind.
                ChatAction.Answered,
                ChatAction.Greeted,
                -> MessageKind.Normal
                ChatAction.Redirected -> MessageKind.Redirect
                ChatAction.RateLimited -> MessageKind.RateLimited
                ChatAction.Blocked -> MessageKind.Blocked
            },
        )
}
