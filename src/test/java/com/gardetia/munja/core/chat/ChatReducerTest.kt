/*
 * Tests ChatReducer, a pure step from a ChatState and a ChatEvent to the next state, so states are
 * chained by feeding one result into the next call. Send appends the student's message and enters
 * Typing. Received appends a Munja reply whose markdown is parsed into blocks. Failed sets an
 * Error status.
 */
package com.gardetia.munja.core.chat

import com.gardetia.munja.core.ports.ChatAction
import com.gardetia.munja.core.ports.ChatResult
import org.junit.Assert.assertEquals
import org.junit.Test

class ChatReducerTest {
    @Test fun sendTypesReplyParsesAndFailureKeepsTheTurn() {
        val sent = ChatReducer.reduce(ChatState(), ChatEvent.Send("What is light?"))
        assertEquals(listOf(Message(Author.Student, "What is light?")), sent.messages)
        assertEquals(ChatStatus.Typing, sent.status)

        val replied = ChatReducer.reduce(sent, ChatEvent.Received(ChatResult(ChatAction.Answered, "**Light** travels")))
        assertEquals(ChatStatus.Idle, replied.status)
        val reply = replied.messages.last()
        assertEquals(Author.Munja, reply.author)
        assertEquals("**Light** travels", reply.plain)
        // The reply's plain text keeps the raw asterisks, while its blocks hold one paragraph with
        // a bold "Light" span and a plain " travels" span.
        assertEquals(listOf(AnswerBlock.Paragraph(listOf(Span("Light", bold = true), Span(" travels")))), reply.blocks)

        // Failed is applied to the sent state, so the student's message stays and no reply is
        // added.
        val failed = ChatReducer.reduce(sent, ChatEvent.Failed(ChatController.FRIENDLY))
        assertEquals(sent.messages, failed.messages)
        assertEquals(ChatStatus.Error(ChatController.FRIENDLY), failed.status)
    }

    @Test fun eachActionGivesItsMessageKind() {
        // associateWith over ChatAction.entries covers every action, so an action added to the
        // enum fails the comparison until it is listed below.
        val kinds = ChatAction.entries.associateWith {
            ChatReducer.reduce(ChatState(), ChatEvent.Received(ChatResult(it, "x"))).messages.single().kind
        }
        // Answered and Greeted both give Normal, and the other three actions each get a kind of
        // their own.
        assertEquals(
            mapOf(
                ChatAction.Answered to MessageKind.Normal, ChatAction.Redirected to MessageKind.Redirect,
                ChatAction.Greeted to MessageKind.Normal, ChatAction.RateLimited to MessageKind.RateLimited,
                ChatAction.Blocked to MessageKind.Blocked,
            ),
            kinds,
        )
    }
}
