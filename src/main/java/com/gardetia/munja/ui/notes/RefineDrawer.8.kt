/*
 * Shows a modal sheet over a dimmed backdrop listing a note set's earlier versions, read from the
 * NoteSet's versions and updatedAtMillis and dated against the caller's nowMillis. Each version
 * row hands its own NoteVersion to onRestore, while both a backdrop tap and the Close button call
 * onClose. The composable keeps no state of its own, so it stays on screen until the caller stops
 * composing it.
 */
package com.gardetia.munja.ui.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.notes.NoteSet
import com.gardetia.munja.core.notes.NoteVersion
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.faint
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.notesAccent
import com.gardetia.munja.ui.theme.notesInk
import com.gardetia.munja.ui.theme.textInk

/**
 * The Versions sheet: the set's earlier versions, newest first, each with a Restore action.
 * Tapping the dimmed backdrop closes it.
 */
@Composable
fun VersionsSheet(
    set: NoteSet,
    nowMillis: Long,
    onRestore: (NoteVersion) -> Unit,
    onClose: () -> Unit,
) {
    // The backdrop fills its parent and tints it with textInk at 28% alpha, so the sheet has to be
    // placed over the screen it dims.
    Box(
        Modifier.fillMaxSize().background(textInk.copy(alpha = 0.28f)).mjTap(onClick = onClose),
        contentAlignment = Alignment.Center,
    ) {
        // The card swallows taps so they don't reach the backdrop.
        Column(
            Modifier.swallowTaps()
                .padding(24.dp)
                .widthIn(max = 460.dp)
                .clayCard(RoundedCornerShape(26.dp), depth = 24.dp)
                .padding(24.dp),
        ) {
            // In the card's modifiers, the first 24.dp padding is a margin outside the clay
            // surface and the second pads the content inside it. widthIn caps the card at 460.dp,
            // so on a wide screen it stays narrow and centred by the Box.
            Text("Versions", color = textInk, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = baloo)
            Spacer(Modifier.height(6.dp))
            Text(
                "Restoring puts the pages back the way they were before that change.",
                color = muted, fontSize = 13.sp, fontFamily = inter, lineHeight = 18.sp,
            )
            Spacer(Modifier.height(16.dp))
            // The current screen, pinned.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The 9.dp accent dot marks the pinned current row apart from the history rows
                // below it.
                Box(Modifier.clayChip(notesAccent, notesInk, CircleShape).size(9.dp))
                Spacer(Modifier.width(10.dp))
                Text(
                    "On screen now", color = textInk, fontSize = 14.sp, fontFamily = inter,
                    fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f),
                )
                // The pinned row is dated from the set's updatedAtMillis rather than from any
                // entry in versions.
                Text(dayLabel(set.updatedAtMillis, nowMillis), color = faint, fontSize = 12.sp, fontFamily = inter)
            }
            // An empty versions list shows only the hint text; the pinned "On screen now" row
            // above is shown in both cases.
            if (set.versions.isEmpty()) {
                Spacer(Modifier.height(14.dp))
                Text(
                    "No earlier versions yet. Every change you ask for adds one.",
                    color = faint, fontSize = 13.sp, fontFamily = inter, lineHeight = 18.sp,
                )
            } else {
                // sortedByDescending builds a new list, so set.versions keeps its own order;
                // versions created at 100, 300 and 200 render as 300, 200, 100, and equal
                // timestamps keep their original relative order because the sort is stable.
                set.versions.sortedByDescending { it.createdAtMillis }.forEach { version ->
                    Spacer(Modifier.height(12.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        MIcon("history", size = 16.dp, tint = muted)
                        Spacer(Modifier.width(11.dp))
                        // weight(1f) gives the label column the leftover width, so Restore stays
                        // at the right edge; a long label wraps to two lines and then ends in an
                        // ellipsis.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                version.label, color = textInk, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                                fontFamily = inter, maxLines = 2, overflow = TextOverflow.Ellipsis,
                            )
                            Text(
                                dayLabel(version.createdAtMillis, nowMillis),
                                color = faint, fontSize = 11.5.sp, fontFamily = inter,
                            )
                        }
                        // The lambda captures this row's version, so each Restore passes its own
                        // entry; nothing here closes the sheet after a restore.
                        NotesGhostText("Restore") { onRestore(version) }
                    }
                }
            }
            Spacer(Modifier.height(18.dp))
            // align(End) moves Close to the right edge of the column; it calls the same onClose as
            // the backdrop.
            NotesGhostText("Close", Modifier.align(Alignment.End), onClose)
        }
    }
}
