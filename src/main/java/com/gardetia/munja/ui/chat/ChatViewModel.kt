package com.gardetia.munja.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gardetia.munja.core.chat.Author
import com.gardetia.munja.core.chat.ChatController
import com.gardetia.munja.core.chat.ChatEvent
import com.gardetia.munja.core.chat.ChatReducer
import com.gardetia.munja.core.chat.ChatSendResult
import com.gardetia.munja.core.chat.ChatState
import com.gardetia.munja.core.chat.ChatStatus
import com.gardetia.munja.core.chat.Message
import com.gardetia.munja.core.ports.ChatCache
import com.gardetia.munja.core.ports.ConversationMeta
import com.gardetia.munja.core.session.Session
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Bridges ChatController (orchestration) to the chat surface: appends the student's bubble, sends
 * through the orchestrator, reduces the verified result, and detects session expiry. Persists the
 * conversation to the [ChatCache] (append student bubble → send → append verified bubble).
 */
class ChatViewModel(
    private val controller: ChatController,
    private val cache: ChatCache,
    private var session: Session,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val onExpired: () -> Unit,
) : ViewModel() {
    private val _state = MutableStateFlow(ChatState())
    val state: StateFlow<ChatState> = _state

    private val _conversations = MutableStateFlow<List<ConversationMeta>>(emptyList())
    val conversations: StateFlow<List<ConversationMeta>> = _conversations

    private val _activeConversationId = MutableStateFlow<String?>(null)
    val activeConversationId: StateFlow<String?> = _activeConversationId

    val displayName: String get() = session.displayName
    val grade: Int get() = session.grade

    init {
        viewModelScope.launch {
            // The first listed conversation is treated as the most recent, and it is reopened on
            // start.
            // A thread made active while loading (by a send or an open) is kept as it is.
            val mostRecent = refreshConversations().firstOrNull()
            if (_activeConversationId.value != null) return@launch
            if (mostRecent == null) {
                resetToFreshChat()
            } else {
                val messages = cache.load(session.studentId, mostRecent.id)
                if (_activeConversationId.value != null) return@launch
                _activeConversationId.value = mostRecent.id
                _state.value = ChatState(messages = messages)
            }
        }
    }

    /** Start a fresh chat thread. Disabled while a turn is in flight. */
    fun newChat() {
        if (_state.value.status == ChatStatus.Typing) return
        resetToFreshChat()
    }

    /** Open an existing conversation. Disabled while a turn is in flight. */
    fun openConversation(id: String) {
        if (_state.value.status == ChatStatus.Typing) return
        viewModelScope.launch {
            val messages = cache.load(session.studentId, id)
            _activeConversationId.value = id
            _state.value = ChatState(messages = messages)
        }
    }

    /** Remove a conversation and its messages. Disabled while a turn is in flight. */
    fun deleteConversation(id: String) {
        if (_state.value.status == ChatStatus.Typing) return
        // The active view is cleared at once, before the cache delete runs, so the UI never shows
        // the thread being removed.
        if (_activeConversationId.value == id) resetToFreshChat()
        viewModelScope.launch {
            cache.delete(session.studentId, id)
            refreshConversations()
        }
    }

    fun send(text: String) {
        val normalized = text.trim()

        if (normalized.isEmpty() || normalized.length > MAX_MESSAGE_CHARS) return
        // Checked after validation and before any state change, so only one turn is in flight at a
        // time.
        if (_state.value.status == ChatStatus.Typing) return
        val now = nowMillis()
        // With no active thread, a new id is built from the send time, so two threads started in
        // the same millisecond would share an id.
        val conversationId = _activeConversationId.value ?: "c-$now"
        // An existing thread keeps its stored title; the first message's title is used only for a
        // new thread or one not yet in the list.
        val title = _activeConversationId.value?.let { active ->
            _conversations.value.firstOrNull { it.id == active }?.title ?: titleFor(normalized)
        } ?: titleFor(normalized)
        // Set before the launch so that a second send reuses this id instead of starting another
        // thread.
        _activeConversationId.value = conversationId

        // Show the question immediately.
        _state.value = ChatReducer.reduce(_state.value, ChatEvent.Send(normalized))
        viewModelScope.launch {
            // Persist student bubble.
            cache.append(session.studentId, conversationId, title, Message(Author.Student, normalized), now)
            val outcome = controller.send(session, normalized, conversationId)
            when (outcome) {
                is ChatSendResult.Replied -> {
                    // Keep the session the controller returned, so later cache keys and sends use
                    // it.
                    session = outcome.session
                    _state.value = ChatReducer.reduce(_state.value, ChatEvent.Received(outcome.result))
                    // The bubble read back is the last one after reduction, which is taken to be
                    // the verified reply to persist.
                    val answer = _state.value.messages.lastOrNull()
                    if (answer != null) {
                        cache.append(session.studentId, conversationId, title, answer, nowMillis())
                    }
                }
                ChatSendResult.SessionExpired -> onExpired()
                is ChatSendResult.Error -> _state.value =
                    ChatReducer.reduce(_state.value, ChatEvent.Failed(outcome.message))
            }
            // Runs on every outcome, including failure and expiry, so the thread list picks up the
            // student bubble already saved.
            refreshConversations()
        }
    }

    private suspend fun refreshConversations(): List<ConversationMeta> {
        val next = cache.list(session.studentId)
        _conversations.value = next
        return next
    }

    private fun resetToFreshChat() {
        _activeConversationId.value = null
        _state.value = ChatState()
    }

    private fun titleFor(text: String): String {
        val normalized = text.trim().replace(WHITESPACE, " ")
        // A title of up to 42 characters is kept whole; a longer one is cut and gets an ellipsis.
        if (normalized.length <= MAX_TITLE_CHARS) return normalized
        val prefix = normalized.take(MAX_TITLE_CHARS)
        val boundary = prefix.lastIndexOf(' ')
        // Cut at the last space only when the 43rd character is not itself a space, so a word is
        // not split; with no space after index 0 the hard 42-character cut is kept.
        val shortened = if (normalized[MAX_TITLE_CHARS] != ' ' && boundary > 0) prefix.take(boundary) else prefix
        return "${shortened.trimEnd()}…"
    }

    companion object {
        private const val MAX_TITLE_CHARS = 42
        private val WHITESPACE = Regex("\\s+")
    }
}
