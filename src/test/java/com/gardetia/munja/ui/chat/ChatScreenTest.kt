/*
 * Runs ChatScreen under Robolectric, with a ChatViewModel built as AppShell builds it against the
 * local gateway stub, the app container's chat cache and a signed-in session. The screen is set
 * once and reads its view model from a mutable state, so a second show swaps the model under the
 * same host. Waits drive the main looper through waitForIdle, because the view model's results
 * land there. Checks read the cache directly to see what was saved.
 */
package com.gardetia.munja.ui.chat

import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.gardetia.munja.AppContainer
import com.gardetia.munja.core.chat.ChatController
import com.gardetia.munja.core.chat.ChatStatus
import com.gardetia.munja.core.session.Session
import com.gardetia.munja.data.OkHttpGatewayApi
import com.gardetia.munja.testing.RegisterComposeHost
import com.gardetia.munja.testing.StandIns
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The student's chat as AppShell hosts it, against the gateway stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    /**
     * RegisterComposeHost wraps this rule in the chain, so the activity is registered before the
     * rule launches it.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(RegisterComposeHost()).around(compose)

    private val gateway = StandIns.gateway()
    private val container = AppContainer(ApplicationProvider.getApplicationContext())
    /**
     * Each test instance signs in over loopback while it is being built, so every test starts with
     * a fresh session.
     */
    private val session: Session = StandIns.login()
    private val shown = mutableStateOf<ChatViewModel?>(null)
    /**
     * Counts onExpired calls, so a test can tell whether the expiry handler ran and how often.
     */
    private var expired = 0

    /** Shows ChatScreen with a view model built as AppShell builds it (the same screen host on a second call). */
    private fun show(controller: ChatController = container.chatController): ChatViewModel {
        // A compose rule accepts only one setContent, so later calls only replace the view model
        // the existing content reads.
        if (shown.value == null) compose.setContent { shown.value?.let { ChatScreen(it) } }
        return ChatViewModel(controller, container.chatCache, session, onExpired = { expired++ }).also { shown.value = it }
    }

    private fun type(text: String) {
        // The message field is the node that accepts text input; the send button is found by its
        // content description.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Send message").performClick()
    }

    /** Sends [text] and waits until the reply is in and the listed conversation holds the whole thread. */
    private fun sendAndWait(text: String) {
        type(text)
        val vm = shown.value!!
        // Seeing the reply is not enough: the wait also needs the listed conversation's count to
        // match the thread, so the save has finished before the cache is read.
        waitUntil {
            vm.state.value.status != ChatStatus.Typing &&
                vm.conversations.value.any { it.id == vm.activeConversationId.value && it.messageCount == vm.state.value.messages.size }
        }
    }

    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for a condition that a main-looper task settles (the looper runs only while the test idles it). */
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    /**
     * Reads the cache directly and blocks, bypassing the view model.
     */
    private fun conversations() = runBlocking { container.chatCache.list(session.studentId) }

    @Test
    fun `send renders the reply as blocks and saves the conversation, but sends no blank`() {
        val vm = show()
        type("   ")
        // A message of only spaces adds nothing to the thread.
        assertEquals(0, vm.state.value.messages.size)
        sendAndWait("Explain photosynthesis in green plants")
        compose.onNodeWithText("Read the lines about", substring = true).assertExists()
        // A "1." node shows the reply was rendered as a numbered list block, not as raw text.
        compose.onNodeWithText("1.").assertExists()
        compose.onNodeWithContentDescription("Munja is typing").assertDoesNotExist()
        val saved = conversations().single()
        // The saved title is the first message, and the count of two covers the question and the
        // reply.
        assertEquals("Explain photosynthesis in green plants" to 2, saved.title to saved.messageCount)
    }

    @Test
    fun `while the gateway holds a turn the question and typing dots show and new chat waits, and a failure shows the error row`() {
        // Takes the connection but never answers, until closed.
        val silent = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val url = "http://${silent.inetAddress.hostAddress}:${silent.localPort}"
        // Only the gateway URL differs; auth and the session store come from the container.
        show(ChatController(OkHttpGatewayApi(StandIns.http, url), container.auth, container.sessionStore))
        type("Motion")
        compose.onNodeWithContentDescription("Munja is typing").assertExists()
        compose.onNodeWithContentDescription("New chat").performClick()
        // New chat does not clear the thread while a turn is still pending.
        compose.onNodeWithText("Motion").assertExists()
        // Closing the socket fails the pending request, which shows FRIENDLY while the question
        // stays in place.
        silent.close()
        waitFor(ChatController.FRIENDLY)
        compose.onNodeWithText("Motion").assertExists()
        compose.onNodeWithContentDescription("Munja is typing").assertDoesNotExist()
    }

    @Test
    fun `the plus chip starts a new chat`() {
        val vm = show()
        sendAndWait("Motion and force")
        compose.onNodeWithContentDescription("New chat").performClick()
        compose.onNodeWithText("You asked about Motion", substring = true).assertDoesNotExist()
        compose.onNodeWithText("Hi Kiran! Ask me anything about your studies.").assertExists()
        // After New chat, no conversation is active until the next send.
        assertNull(vm.activeConversationId.value)
    }

    @Test
    fun `history panel opens an earlier chat, deletes one after confirming, and back closes it`() {
        val vm = show()
        sendAndWait("Light and shadow")
        compose.onNodeWithContentDescription("New chat").performClick()
        sendAndWait("Motion and force")
        compose.onNodeWithContentDescription("Chat history").performClick()
        // Choosing a chat closes the panel, and its messages load afterwards, hence the wait.
        compose.onNodeWithText("Light and shadow").performClick()
        compose.onNodeWithText("Your chats").assertDoesNotExist()
        waitFor("You asked about Light", substring = true)
        compose.onNodeWithText("You asked about Motion", substring = true).assertDoesNotExist()

        compose.onNodeWithContentDescription("Chat history").performClick()
        compose.onNodeWithContentDescription("Delete Motion and force").performClick()
        // The delete icon only asks for confirmation, so both conversations are still cached.
        assertEquals(2, conversations().size)
        compose.onNodeWithText("Delete").performClick()
        waitUntil { vm.conversations.value.size == 1 }
        compose.onNodeWithText("Motion and force").assertDoesNotExist()

        // Back goes through the activity's dispatcher on the UI thread.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Your chats").assertDoesNotExist()
        compose.onNodeWithText("You asked about Light", substring = true).assertExists()
    }

    @Test
    fun `a new view model for the same student reopens the latest conversation from the cache`() {
        show()
        sendAndWait("Light and shadow")
        compose.onNodeWithContentDescription("New chat").performClick()
        sendAndWait("Motion and force")
        // The second view model replaces the first under the same screen and reopens the latest
        // conversation, Motion, not the earlier Light one.
        val reopened = show()
        waitUntil { reopened.state.value.messages.size == 2 }
        compose.onNodeWithText("You asked about Motion", substring = true).assertExists()
        compose.onNodeWithText("You asked about Light", substring = true).assertDoesNotExist()
        compose.onNodeWithText("1.").assertExists()
    }

    @Test
    fun `a session the gateway refuses twice calls onExpired`() {
        show()
        // The stub refuses this student's session from now on, and the test waits for onExpired to
        // run exactly once.
        gateway.revoke(session.studentId)
        type("Motion")
        waitUntil { expired == 1 }
    }

    @Test
    fun `a thread keeps its first message's title, cut at a word with an ellipsis, and an over-long message is not sent`() {
        val vm = show()
        // A message one character over MAX_MESSAGE_CHARS is not added.
        vm.send("a".repeat(MAX_MESSAGE_CHARS + 1))
        assertEquals(0, vm.state.value.messages.size)
        sendAndWait("Why does the moon change its shape every night of the month")
        sendAndWait("hello")
        val saved = conversations().single()
        // The title keeps its first 40 characters, cut after a whole word and followed by an
        // ellipsis. A second exchange raises the count to four but leaves the title unchanged.
        assertEquals("Why does the moon change its shape every\u2026" to 4, saved.title to saved.messageCount)
    }
}
