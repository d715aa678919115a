/*
 * Builds parts of a drawer for refining a note set in Compose: a chip tap handler, a strip showing
 * the current page, and a header row. The tap handler sends a chip down one of two paths. It
 * either opens a follow-up question and records the chip in the shared pendingChip state, or it
 * sends the instruction and clears that state. The strip reads the current page from NotesState
 * and the page count from NoteSet. The header passes its clicks on to the caller's lambdas.
 */
package com.gardetia.munja.ui.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.notes.NoteSet
import com.gardetia.munja.core.notes.NotesState
import com.gardetia.munja.core.notes.RefineScope
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.notes.render.NotePageRenderer
import com.gardetia.munja.ui.theme.Inter
import com.gardetia.munja.ui.theme.Poppins
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.clayPressed
import com.gardetia.munja.ui.theme.inputFill
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.notesInk
import com.gardetia.munja.ui.theme.notesTint
import com.gardetia.munja.ui.theme.textInk

// Applies the chip's scope, then either asks its follow-up question or sends its instruction directly.
private fun tap(onScope: (RefineScope) -> Unit, onInstruction: (String) -> Unit, onQuestion: (String, String, List<String>) -> Unit, pendingChip: MutableState<RefineChip?>, chip: RefineChip) {
    // The scope is applied before the branch, so both the question path and the instruction path
    // run with the chip's scope already set.
    chip.scope?.let { onScope(it) }
    // Both conditions are needed, so a chip with options but no question sends its instruction
    // directly.
    if (chip.options.isNotEmpty() && chip.question != null) {
        // Keeps the chip whose question is open; the other branch sets this to null, so at most
        // one chip is ever pending.
        pendingChip.value = chip
        onQuestion(chip.label, chip.question, chip.options)
    } else {
        pendingChip.value = null
        onInstruction(chip.instruction)
    }
}

@Composable private fun CurrentPageStrip(s: NotesState, set: NoteSet, renderer: NotePageRenderer) {
    // Gives a 1-based number, using currentPage when there is no current note page; for example,
    // index 2 shows as 3.
    val page = s.currentNotePage; val displayPage = (page?.index ?: s.currentPage) + 1
    Column(Modifier.width(PageStripWidth), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        NoteMiniCover(page, set.pageCount, set.title, 150.dp, renderer, radius = 10.dp)
        Spacer(Modifier.height(10.dp))
        // maxOf stops the total from falling below the shown page; with 2 pages and displayPage 3,
        // it reads "3 of 3".
        Text("$displayPage of ${maxOf(set.pages.size, displayPage)}", fontFamily = Inter, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = notesInk, modifier = Modifier.clayChip(notesTint, notesInk, CircleShape).padding(horizontal = 13.dp, vertical = 6.dp))
    }
}

@Composable private fun DrawerHeader(title: String, onVersions: () -> Unit, onToggleCollapse: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the title the leftover width, so a long title is cut with an ellipsis
        // while the buttons keep their size.
        Text("Refining: $title", Modifier.weight(1f), fontFamily = Poppins, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = textInk, maxLines = 1, overflow = TextOverflow.Ellipsis)
        NotesGhostText("Versions", onClick = onVersions)
        Spacer(Modifier.width(6.dp))
        Box(Modifier.mjTap(onClick = onToggleCollapse).clayPressed(inputFill, CircleShape).size(36.dp), contentAlignment = Alignment.Center) { MIcon("chevD", 15.dp, muted) }
    }
}
