/*
 * Renders the chat history drawer as an overlay: a dimmed scrim that closes it, a fixed-width
 * panel with a new-chat chip and a lazy list of conversation rows, and a confirm card when a
 * delete is pending. The only state kept here is the id of the conversation awaiting delete
 * confirmation. The list rows receive that state, and the confirm card reads it back to find the
 * conversation's title. Everything else comes in as parameters and every action leaves through a
 * callback, so the caller owns the conversation list and the active id.
 */
package com.gardetia.munja.ui.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.ports.ConversationMeta
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.theme.alert
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.chatAccent
import com.gardetia.munja.ui.theme.chatInk
import com.gardetia.munja.ui.theme.chatTint
import com.gardetia.munja.ui.theme.chipLavender
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.clayShade
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.labelMuted
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.surfaceWhite
import com.gardetia.munja.ui.theme.textInk

/**
 * The outer box pins the panel to its top-start corner at this fixed width, so the scrim stays
 * visible and tappable across the rest of the screen.
 */
private val PanelWidth = 360.dp

/**
 * The history panel, drawn over the chat pane: the student's conversations, newest first, with a
 * new-chat button. Opening a row opens it and closes the panel; a delete asks first. Tapping the
 * scrim closes the panel. While [enabled] is false (a reply in flight) no action runs.
 */
@Composable
internal fun HistoryPanel(
    open: Boolean,
    conversations: List<ConversationMeta>,
    activeId: String?,
    enabled: Boolean,
    onNewChat: () -> Unit,
    onClose: () -> Unit,
    onOpen: (String) -> Unit,
    onDelete: (String) -> Unit,
) {
    // When open turns false the content fades out and then leaves composition, which is what
    // discards the pending-delete state kept inside it.
    AnimatedVisibility(open, enter = fadeIn(), exit = fadeOut()) {
        // Holds the id of the conversation whose delete awaits confirmation; it starts empty each
        // time the panel opens.
        val deleteAsked = remember { mutableStateOf<String?>(null) }
        // Children are drawn in order, so the scrim comes first and the panel is laid over it.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The scrim fills the whole overlay with the ink colour at 25% opacity. Any tap that
            // lands outside the panel reaches it and calls onClose.
            Box(Modifier.fillMaxSize().background(textInk.copy(alpha = 0.25f)).mjTap(onClick = onClose))
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(PanelWidth)
                    .padding(16.dp)
                    .clayCard(RoundedCornerShape(28.dp))
                    // Taps on the panel itself stay here rather than reaching the scrim below.
                    .pointerInput(Unit) {}
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text("Your chats", color = textInk, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = baloo)
                // mjTap sits before clayChip and the inner padding, so the whole chip, padding
                // included, is the tap target. A tap runs onNewChat and then onClose, so the panel
                // shuts as the new chat starts. While disabled, the chip is drawn at 45% opacity.
                Row(
                    modifier = Modifier
                        .alpha(if (enabled) 1f else 0.45f)
                        .mjTap(enabled) { onNewChat(); onClose() }
                        .clayChip(chipLavender, clayShade, CircleShape)
                        .padding(horizontal = 16.dp, vertical = 9.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    MIcon("plus", 18.dp, chatInk)
                    Text("Start a new chat", color = chatInk, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = inter)
                }
                // weight(1f) gives the list whatever height the title, the chip and any confirm
                // card leave. This keeps the confirm card at the bottom of the panel while the
                // list scrolls in the space above it.
                LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // An empty history still gets one item, so the placeholder sits inside the
                    // same list area.
                    if (conversations.isEmpty()) {
                        item(content = HistoryPanelEmptyItem)
                    } else {
                        // The same conversations list feeds the count, the key, the content type
                        // and the item builder, so index i means the same conversation in each.
                        // The key lambda picks each conversation's id. The builder also receives
                        // deleteAsked, the same state the confirm card below reads.
                        items(
                            count = conversations.size,
                            key = ItemKeyAt({ it.id }, conversations),
                            contentType = ItemContentTypeAt(DefaultContentType(), conversations),
                            itemContent = HistoryPanelItemContent(conversations, activeId, enabled, onOpen, onClose, deleteAsked),
                        )
                    }
                }
                // The pending id is looked up in the current list. When nothing is pending, or
                // that conversation is no longer listed, nothing matches and no card is drawn.
                // Confirming clears the pending id before calling onDelete, and cancelling only
                // clears it.
                conversations.firstOrNull { it.id == deleteAsked.value }?.let { meta ->
                    DeleteConfirm(
                        title = meta.title,
                        onConfirm = { deleteAsked.value = null; onDelete(meta.id) },
                        onCancel = { deleteAsked.value = null },
                    )
                }
            }
        }
    }
}

/** One conversation in the history panel: its title and size, highlighted when [active]. */
@Composable
internal fun ConversationRow(
    meta: ConversationMeta,
    active: Boolean,
    actionsEnabled: Boolean,
    onOpen: () -> Unit,
    onDelete: () -> Unit,
) {
    // The whole row opens the conversation when actions are enabled and is dimmed to 45%
    // otherwise. The active conversation gets the chat tint fill instead of white.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (actionsEnabled) 1f else 0.45f)
            .mjTap(actionsEnabled, onOpen)
            .clayCard(RoundedCornerShape(20.dp), fill = if (active) chatTint else surfaceWhite, elevation = 8.dp)
            .padding(start = 16.dp, top = 10.dp, end = 6.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the active row's icon takes the accent colour.
        MIcon("chat", 20.dp, if (active) chatAccent else labelMuted)
        Column(Modifier.weight(1f)) {
            Text(
                meta.title,
                color = textInk,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = inter,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Only a count of exactly 1 takes the singular, so 0 reads "0 messages".
            Text(
                if (meta.messageCount == 1) "1 message" else "${meta.messageCount} messages",
                color = muted,
                fontSize = 12.sp,
                fontFamily = inter,
            )
        }
        // The 40dp delete target has its own tap handler and a description that names the
        // conversation, so screen readers can tell the trash buttons of different rows apart.
        Box(
            modifier = Modifier
                .semantics { contentDescription = "Delete ${meta.title}" }
                .mjTap(actionsEnabled, onDelete)
                .size(40.dp),
            contentAlignment = Alignment.Center,
        ) { MIcon("trash", 18.dp, labelMuted) }
    }
}

/** The confirm step of a delete. */
@Composable
private fun DeleteConfirm(title: String, onConfirm: () -> Unit, onCancel: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clayCard(RoundedCornerShape(20.dp), elevation = 8.dp)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            "Delete “$title”? This can't be undone.",
            color = textInk,
            fontSize = 14.sp,
            fontFamily = inter,
        )
        // The weighted spacer takes all free width and pushes Cancel and Delete to the end of the
        // row.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.weight(1f))
            Text(
                "Cancel",
                modifier = Modifier.mjTap(onClick = onCancel).padding(horizontal = 12.dp, vertical = 8.dp),
                color = labelMuted,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = inter,
            )
            // Delete uses the alert colour for its text and outline over a 15% alert fill, which
            // sets it apart from the muted Cancel.
            Text(
                "Delete",
                modifier = Modifier
                    .mjTap(onClick = onConfirm)
                    .clayChip(alert.copy(alpha = 0.15f), alert, CircleShape)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = alert,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = inter,
            )
        }
    }
}
