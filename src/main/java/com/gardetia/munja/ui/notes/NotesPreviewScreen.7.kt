package com.gardetia.munja.ui.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gardetia.munja.core.notes.NoteLanguage
import com.gardetia.munja.core.notes.NoteSet
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.theme.alert
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.poppins
import com.gardetia.munja.ui.theme.textInk

// Dimmed overlay with the actions for a note set; tapping outside the card dismisses it.
@Composable
private fun PreviewMenu(
    set: NoteSet,
    twoPage: Boolean,
    onPageView: () -> Unit,
    onProjector: () -> Unit,
    onVersions: () -> Unit,
    onDuplicate: () -> Unit,
    onFlip: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    Box(
        Modifier
            .fillMaxSize()
            .background(textInk.copy(alpha = 0.28f))
            .mjTap(onClick = onDismiss),
        contentAlignment = Alignment.Center
    ) {
        // swallowTaps sits before the padding so taps anywhere in the card, margin included, stop
        // here instead of reaching the backdrop's mjTap and dismissing the menu.
        Column(
            Modifier
                .swallowTaps()
                .padding(24.dp)
                .widthIn(max = 380.dp)
                .clayCard(RoundedCornerShape(24.dp), gloss = 22.dp)
                .padding(vertical = 18.dp, horizontal = 20.dp)
        ) {
            // Long titles are cut to two lines with an ellipsis so the card keeps its size.
            Text(set.title, color = textInk, fontFamily = poppins, fontWeight = FontWeight.SemiBold,
                fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(12.dp))
            // The label names the view the tap switches to, so it reads "Two-page spread" when
            // twoPage is true.
            NotesMenuRow("pages", if (twoPage) "Two-page spread" else "Single page view", onPageView)
            NotesMenuRow("eye", "Show on the projector", onProjector)
            NotesMenuRow("history", "Versions", onVersions)
            NotesMenuRow("cards", "Duplicate", onDuplicate)
            // The flip action is offered only for English sets; sets in any other language show no
            // flip row at all.
            if (set.language == NoteLanguage.English)
                NotesMenuRow("flip", "मराठी version of these notes", onFlip)
            NotesMenuRow("edit", "Rename", onRename)
            // Delete is last and drawn in the alert colour to set it apart from the
            // non-destructive actions above.
            NotesMenuRow("trash", "Delete", onDelete, color = alert)
        }
    }
}
