package com.gardetia.munja.ui.notes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.notes.NotePage
import com.gardetia.munja.ui.branding.MunjaMascotDisc
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.theme.clayBar
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.clayPressed
import com.gardetia.munja.ui.theme.faint
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.inputFill
import com.gardetia.munja.ui.theme.labelMuted
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.notesInk
import com.gardetia.munja.ui.theme.notesTint
import com.gardetia.munja.ui.theme.surfaceWhite
import com.gardetia.munja.ui.theme.clayShade

// The refine peek bar: the mascot, the "ask" field, the suggestion chips and the open control.
@Composable
private fun RefinePeekBar(
    page: NotePage,
    busy: Boolean,
    onOpen: () -> Unit,
    onChip: (String) -> Unit,
) {
    // Keyed on page so the chip list is rebuilt only when a different page is shown, not on every
    // recomposition caused by busy.
    val all = remember(page) { peekChips(page) }
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .clayBar(shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp), depth = 18.dp)
            .height(88.dp),
    ) {
        // Narrow layouts only keep the diagram chip.
        val chips = if (maxWidth >= 900.dp) all else all.filter { it == "Add a labelled diagram" }
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MunjaMascotDisc(Modifier, 40.dp, notesTint, notesInk, 8.dp)
            Spacer(Modifier.width(14.dp))
            // The whole field is a tap target that opens the refine panel; the text inside is a
            // placeholder, not an editable input.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .mjTap(onClick = onOpen)
                    .clayPressed(inputFill, CircleShape)
                    .height(50.dp)
                    .padding(horizontal = 18.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // While busy the hint switches to the ink colour so the working state reads as
                // active rather than faint placeholder text.
                Text(
                    if (busy) "Working on that..." else "Ask Munja to change something...",
                    color = if (busy) notesInk else faint,
                    fontSize = 14.sp,
                    fontFamily = inter,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.width(12.dp))
            // Each chip is capped at 190dp and ellipsized to one line, so the field's weight(1f)
            // keeps the space left over rather than being squeezed out by long suggestions.
            for (chip in chips) {
                Text(
                    chip,
                    modifier = Modifier
                        .widthIn(max = 190.dp)
                        .mjTap(onClick = { onChip(chip) })
                        .clayChip(surfaceWhite, clayShade, CircleShape, 6.dp)
                        .padding(horizontal = 14.dp, vertical = 9.dp),
                    color = labelMuted,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = inter,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The gap follows every chip, including the last, which also spaces the last chip
                // from the open control.
                Spacer(Modifier.width(9.dp))
            }
            // This control calls the same onOpen as the field, so the panel can be opened from
            // either place.
            Box(
                modifier = Modifier
                    .mjTap(onClick = onOpen)
                    .clayPressed(inputFill, CircleShape)
                    .size(44.dp),
                contentAlignment = Alignment.Center,
            ) {
                MIcon("chevU", 16.dp, muted)
            }
        }
    }
}
