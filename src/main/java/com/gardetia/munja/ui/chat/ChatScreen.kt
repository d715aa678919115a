/*
 * Builds the main chat screen in Compose from the ChatViewModel flows: a top bar, a lazy thread
 * with a header, message rows and optional typing or error rows, a composer, and a history panel
 * laid over everything. A ChatEntryLedger created for each conversation receives the message count
 * and live flag on every recomposition, then each message row asks it by index whether to play its
 * entry animation. The live flag turns on only when the user sends from the composer. User actions
 * go back to the view model through newChat, send, openConversation and deleteConversation. The
 * top bar, composer and history panel are disabled while the status is Typing.
 */
package com.gardetia.munja.ui.chat

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gardetia.munja.core.chat.ChatStatus
import com.gardetia.munja.core.theme.GradeTheme
import com.gardetia.munja.core.theme.ThemeTier
import com.gardetia.munja.ui.chat.components.MessageRow
import com.gardetia.munja.ui.chat.components.MunjaAvatar
import com.gardetia.munja.ui.chat.components.TypingDots
import com.gardetia.munja.ui.chat.components.WelcomeState
import com.gardetia.munja.ui.chat.components.Composer
import com.gardetia.munja.ui.chat.components.RowGap
import com.gardetia.munja.ui.chat.components.MunjaCardMaxWidth
import com.gardetia.munja.ui.chat.components.MunjaCardShape
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.theme.alert
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.canvas
import com.gardetia.munja.ui.theme.chipLavender
import com.gardetia.munja.ui.theme.clayBar
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.clayShade
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.labelMuted
import com.gardetia.munja.ui.theme.textInk

/**
 * These fixed string keys name the non-message items. Message items use their Int index as the
 * key, so the two kinds of key never compare equal.
 */
private const val HeaderKey = "header"
private const val TypingKey = "typing"
private const val ErrorKey = "error"
private const val PodExitMillis = 220
private val PaneTop = 22.dp
private val PaneSide = 30.dp
private val PaneBottom = 24.dp
/**
 * This inner padding of the thread list adds to the PaneSide padding of the outer column.
 */
private val ThreadPadding = PaddingValues(horizontal = 8.dp, vertical = 18.dp)
private val ThreadGap = 15.dp

/**
 * Placement animation for thread entries: neighbours ease to their new
 * positions instead of jumping.
 */
internal val ThreadShift = tween<IntOffset>(
    durationMillis = 450,
    easing = CubicBezierEasing(0.65f, 0f, 0.35f, 1f)
)

/** Munja's main screen: the conversation thread, the message composer and the history panel. */
@Composable
fun ChatScreen(vm: ChatViewModel) {
    // Each flow is collected as Compose state, so every new emission recomposes the screen.
    val state by vm.state.collectAsState()
    val conversations by vm.conversations.collectAsState()
    val activeId by vm.activeConversationId.collectAsState()
    // The tier comes from the grade. It picks the top-bar title and is passed to the welcome and
    // message rows.
    val tier = GradeTheme.tierFor(vm.grade)
    // rememberSaveable keeps the panel open or closed across configuration changes.
    var showDrawer by rememberSaveable { mutableStateOf(false) }
    // The draft is keyed on activeId, so switching conversations clears it. It is plain remember,
    // so it is lost on configuration changes.
    var input by remember(activeId) { mutableStateOf("") }
    val listState = rememberLazyListState()

    // The ledger and the live flag are keyed on activeId. Opening another conversation starts
    // them fresh, so its history is tracked separately from the previous thread.
    val entries = remember(activeId) { ChatEntryLedger() }
    val live = remember(activeId) { mutableStateOf(false) }
    // This runs on every recomposition, handing the ledger the current message count and the
    // live flag. It must run before the items below call entries.claim.
    entries.observe(state.messages.size, live.value)

    // Only Typing counts as busy. Error and Idle leave the controls usable, so the user can retry
    // after an error.
    val busy = state.status == ChatStatus.Typing

    // Enabled only while the panel is open, so Back closes the panel first and does not leave the
    // screen.
    BackHandler(enabled = showDrawer) { showDrawer = false }
    // Keep the newest entry in view whenever the thread grows or the status changes.
    LaunchedEffect(state.messages.size, state.status) {
        // This skips the empty idle thread, where only the welcome item exists.
        if (state.messages.isNotEmpty() || state.status != ChatStatus.Idle) {
            // The header is item 0 and the messages are items 1 to n, so n+1 is the item after the
            // last message. For example, with 3 messages the typing or error row sits at index 4.
            listState.animateScrollToItem(state.messages.size + 1)
        }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(canvas)
                .padding(start = PaneSide, top = PaneTop, end = PaneSide, bottom = PaneBottom),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            ChatTopBar(
                tier = tier,
                enabled = !busy,
                onMenu = { showDrawer = true },
                onNew = vm::newChat
            )

            // weight(1f) gives the thread all the height left between the top bar and the
            // composer.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                state = listState,
                contentPadding = ThreadPadding,
                reverseLayout = false,
                verticalArrangement = Arrangement.spacedBy(
                    ThreadGap,
                    if (state.messages.isEmpty()) Alignment.CenterVertically else Alignment.Bottom
                )
            ) {
                if (state.messages.isEmpty()) {
                    item(key = HeaderKey) { WelcomeState(vm.displayName, tier) }
                } else {
                    item(key = HeaderKey) { DateChip() }
                    // Keys are positions, so a row keeps its identity only while the messages
                    // before it stay unchanged.
                    items(count = state.messages.size, key = { it }) { index ->
                        val animateIn = remember(index) { entries.claim(index) }
                        MessageRow(
                            message = state.messages[index],
                            tier = tier,
                            modifier = Modifier.animateItem(
                                fadeInSpec = null,
                                placementSpec = ThreadShift,
                                fadeOutSpec = null
                            ),
                            play = animateIn
                        )
                    }
                }
                // The typing dots follow the last message while a reply is pending.
                if (state.status == ChatStatus.Typing) item(key = TypingKey) { TypingDots() }
                (state.status as? ChatStatus.Error)?.let { err ->
                    item(key = ErrorKey) {
                        ErrorRow(err.message, Modifier.animateItem(placementSpec = ThreadShift, fadeOutSpec = null))
                    }
                }
            }

            Composer(
                value = input,
                onChange = { input = it },
                send = {
                    if (input.isNotBlank()) {
                        // live is set before vm.send, so the ledger sees the live flag on the
                        // recomposition that also brings the new message count.
                        live.value = true
                        vm.send(input)
                        // The draft is cleared after the send call, so the composer empties at
                        // once.
                        input = ""
                    }
                },
                enabled = !busy
            )
        }

        // The panel is drawn after the Column in the same Box, so it stacks on top of the thread.
        // open only controls whether it shows.
        HistoryPanel(
            open = showDrawer,
            conversations = conversations,
            activeId = activeId,
            enabled = !busy,
            onClose = { showDrawer = false },
            onNewChat = vm::newChat,
            onOpen = vm::openConversation,
            onDelete = vm::deleteConversation
        )
    }
}

/**
 * Draws a pill-shaped bar with the avatar, a title and two round icon buttons, for history and for
 * a new chat. The title is longer for the Junior tier. When enabled is false, both buttons dim to
 * 0.45 alpha and pass enabled to mjTap.
 */
@Composable
private fun ChatTopBar(tier: ThemeTier, enabled: Boolean, onMenu: () -> Unit, onNew: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clayBar(shape = CircleShape)
            .padding(horizontal = 22.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(13.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        MunjaAvatar(size = 44.dp, mascotSize = 32.dp)
        Text(
            text = if (tier == ThemeTier.Junior) "Munja · Study Buddy" else "Munja",
            color = textInk,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = baloo
        )
        // The weighted spacer pushes the two buttons to the end of the bar.
        Spacer(Modifier.weight(1f))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The buttons show only an icon, so the semantics description gives screen readers a
            // label.
            Box(
                modifier = Modifier
                    .semantics { contentDescription = "Chat history" }
                    .alpha(if (enabled) 1f else 0.45f)
                    .mjTap(enabled, onMenu)
                    .clayChip(chipLavender, clayShade, CircleShape)
                    .size(44.dp),
                contentAlignment = Alignment.Center
            ) { MIcon("history", 22.dp, labelMuted) }
            Box(
                modifier = Modifier
                    .semantics { contentDescription = "New chat" }
                    .alpha(if (enabled) 1f else 0.45f)
                    .mjTap(enabled, onNew)
                    .clayChip(chipLavender, clayShade, CircleShape)
                    .size(44.dp),
                contentAlignment = Alignment.Center
            ) { MIcon("plus", 22.dp, labelMuted) }
        }
    }
}

/**
 * Draws a centred chip that always reads "Today" and sits above the first message.
 */
@Composable
internal fun DateChip() {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Text(
            text = "Today",
            modifier = Modifier
                .clayChip(chipLavender, clayShade, CircleShape)
                .padding(horizontal = 16.dp, vertical = 6.dp),
            color = labelMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = inter
        )
    }
}

/**
 * Shows an error message the way a Munja reply is shown: the avatar plus a width-capped clay card,
 * using the reply body style recoloured with alert.
 */
@Composable
private fun ErrorRow(message: String, modifier: Modifier = Modifier) {
    // The caller's modifier goes on the outer Row, so the animateItem placement passed in moves
    // the whole row.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(RowGap),
        verticalAlignment = Alignment.Top
    ) {
        MunjaAvatar()
        Text(
            text = message,
            modifier = Modifier
                .widthIn(max = MunjaCardMaxWidth)
                .clayCard(MunjaCardShape, elevation = 12.dp)
                .padding(horizontal = 22.dp, vertical = 17.dp),
            style = ReplyBodyStyle.copy(color = alert)
        )
    }
}
