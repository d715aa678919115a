/*
 * Lays out a single RefineTurn, choosing between two layouts from its fromTeacher flag. The
 * non-teacher layout also reads pending and chips, and reports a tapped chip's text through
 * onChip, leaving what happens next to the caller. controlsOpen only decides whether the chips
 * appear.
 */
package com.gardetia.munja.ui.notes

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.notes.RefineTurn
import com.gardetia.munja.ui.branding.MunjaMascotDisc
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.notesAccent
import com.gardetia.munja.ui.theme.notesInk
import com.gardetia.munja.ui.theme.notesTint
import com.gardetia.munja.ui.theme.surfaceWhite
import com.gardetia.munja.ui.theme.textInk

// Draws one turn of the refine chat as a bubble: the teacher's turns as a plain card on the right,
// the other turns beside the mascot with their text, pending track and chips.
@Composable
private fun TurnBubble(
    turn: RefineTurn,
    controlsOpen: Boolean,
    onChip: (String) -> Unit,
) {
    // Teacher turns show only their text, and pending and chips are never read on this branch.
    if (turn.fromTeacher) {
        // Arrangement.End inside a full-width row pushes the bubble to the right edge, and widthIn
        // caps it at 420dp so long text wraps instead of stretching.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            Text(turn.text,
                Modifier.widthIn(max = 420.dp)
                    .clayCard(RoundedCornerShape(18.dp), depth = 8.dp)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                color = textInk, fontSize = 13.5.sp, fontWeight = FontWeight.Medium, fontFamily = inter, lineHeight = 19.sp)
        }
    } else {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            MunjaMascotDisc(size = 28.dp, tint = notesTint, ink = notesInk, depth = 0.dp)
            Spacer(Modifier.width(9.dp))
            // weight(1f) gives this column whatever width is left after the 28dp disc and 9dp
            // spacer, so the 460dp cap below only bites when that leftover space is wider.
            Column(Modifier.weight(1f)) {
                Column(Modifier.widthIn(max = 460.dp)
                    .clayChip(notesTint, notesInk, RoundedCornerShape(18.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp)) {
                    Text(turn.text, color = notesInk, fontSize = 13.5.sp, fontWeight = FontWeight.Medium, fontFamily = inter, lineHeight = 19.sp)
                    // The pending track sits inside the bubble under the text, separated by a 9dp
                    // gap.
                    if (turn.pending) {
                        Spacer(Modifier.height(9.dp))
                        PendingTrack()
                    }
                }
                // Both conditions must hold; with no chips or with controls closed, nothing is
                // added, not even the 8dp spacer, so the turn ends at the bubble.
                if (turn.chips.isNotEmpty() && controlsOpen) {
                    Spacer(Modifier.height(8.dp))
                    // Horizontal scrolling keeps a long chip list on one line instead of wrapping;
                    // the scroll state is remembered at this position in the composition.
                    Row(Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 3.dp),
                        horizontalArrangement = notesChipGap, verticalAlignment = Alignment.Top) {
                        // Each chip passes its own text to onChip, so two chips with the same
                        // string look identical to the caller.
                        turn.chips.forEach { c ->
                            Text(c,
                                Modifier.mjTap { onChip(c) }
                                    .clayChip(surfaceWhite, notesAccent, CircleShape, depth = 6.dp)
                                    .padding(horizontal = 15.dp, vertical = 9.dp),
                                color = notesInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter)
                        }
                    }
                }
            }
        }
    }
}
