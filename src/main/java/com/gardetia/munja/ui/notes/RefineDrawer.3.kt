/*
 * Renders the refine conversation in the notes drawer as one lazy list. The list starts with a
 * fixed intro bubble beside the mascot disc, then shows one bubble per transcript turn, and ends
 * with an optional undo row. Note turns and user turns go to different bubble composables. The
 * list animates to its end whenever the transcript length or the current version changes.
 */
package com.gardetia.munja.ui.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.notes.NoteVersion
import com.gardetia.munja.core.notes.NotesState
import com.gardetia.munja.core.notes.RefineTurn
import com.gardetia.munja.ui.branding.MunjaMascotDisc
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.notesInk
import com.gardetia.munja.ui.theme.notesTint

@Composable
private fun Transcript(
    state: NotesState,
    version: NoteVersion?,
    modifier: Modifier,
    onRefine: (String) -> Unit,
    onUndo: () -> Unit,
) {
    val listState = rememberLazyListState()
    val transcript = state.transcript

    // Keep the newest turn (and the trailing undo row) in view whenever the transcript or version changes.
    LaunchedEffect(transcript.size, version) {
        // Item indices are intro 0, turns 1..size and undo size+1. With 3 turns this scrolls to
        // item 4, the undo row slot, even when that row draws nothing.
        listState.animateScrollToItem((transcript.size + 1).coerceAtLeast(0))
    }

    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        state = listState,
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        item("intro") { IntroBubble() }
        itemsIndexed(
            transcript,
            key = { index, _ -> "t$index" },
        ) { index, turn ->
            when {
                // A note bubble gets its index and the preceding turn rather than the turn itself.
                // For the first turn that preceding turn is null.
                turn.isNote -> RefineGeneratedBubble(
                    index = index,
                    previous = transcript.getOrNull(index - 1),
                    onRefine = onRefine,
                )

                else -> RefineUserBubble(
                    turn = turn,
                    connectedToNote =
                        (index > 0 && !transcript[index - 1].isNote) ||
                            (index + 1 < transcript.size && !transcript[index + 1].isNote),
                )
            }
        }
        item("undo") {
            // Undo needs a current version, no refine or stream in progress, and at least one note
            // turn in the transcript.
            val showUndo =
                version != null && !state.isRefining && !state.isStreaming && state.transcript.any { it.isNote }
            if (showUndo) UndoRow(onUndo)
        }
    }
}

@Composable
private fun IntroBubble() {
    // Top alignment keeps the disc level with the first line of text when the intro wraps.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        MunjaMascotDisc(
            size = 28.dp,
            fill = notesTint,
            ring = notesInk,
            clayOffY = 0.dp,
        )
        Spacer(Modifier.width(9.dp))
        Text(
            "Tell me what to change and I'll only touch what you ask for.",
            modifier =
                Modifier
                    .clayChip(
                        fill = notesTint,
                        outline = notesInk,
                        shape = RoundedCornerShape(18.dp),
                    ).padding(horizontal = 14.dp, vertical = 10.dp),
            color = notesInk,
            fontSize = 13.5.sp,
            fontFamily = inter,
            lineHeight = 19.sp,
        )
    }
}
