package com.gardetia.munja.ui.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.clayNotesCta
import com.gardetia.munja.ui.theme.clayPressed
import com.gardetia.munja.ui.theme.faint
import com.gardetia.munja.ui.theme.inputFill
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.notesAccent
import com.gardetia.munja.ui.theme.textInk

// Rename dialog: a dimmed backdrop that dismisses on tap, holding a card with
// the title, the name field, and the cancel and save buttons.
@Composable
private fun RenameDialog(
    initialName: String,
    onDismiss: () -> Unit,
    onRename: (String) -> Unit,
) {
    // Keyed to nothing, so the remembered text keeps the user's edits across recompositions; a
    // later change to initialName does not reset it while the dialog stays shown.
    val name = remember { mutableStateOf(initialName) }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(textInk.copy(alpha = 0.28f))
            .mjTap(onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // swallowTaps comes first so taps inside the card are consumed before reaching the
        // backdrop's mjTap, which would otherwise dismiss the dialog on any touch within it.
        Column(
            modifier = Modifier
                .swallowTaps()
                .imePadding()
                .padding(24.dp)
                .widthIn(max = 460.dp)
                .clayCard(RoundedCornerShape(26.dp), elevation = 24.dp)
                .padding(26.dp),
        ) {
            Text(
                text = "Rename",
                color = textInk,
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = baloo,
            )
            Spacer(Modifier.height(14.dp))
            // The pressed look is applied before height and padding, so the fill covers the full
            // 54 dp and the 18 dp inset only moves the text inward.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clayPressed(inputFill, RoundedCornerShape(20.dp))
                    .height(54.dp)
                    .padding(horizontal = 18.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder is drawn beneath the text field in the same Box and shows only
                // while the name is empty, disappearing with the first typed character.
                if (name.value.isEmpty()) {
                    Text(
                        text = "Name these notes...",
                        color = faint,
                        fontSize = 14.5.sp,
                        fontFamily = inter,
                    )
                }
                // Done on the keyboard and the Save button both pass the current text unchanged,
                // so an empty or blank name reaches onRename as is.
                BasicTextField(
                    value = name.value,
                    // Names are capped at 64 characters.
                    onValueChange = { name.value = it.take(64) },
                    singleLine = true,
                    textStyle = TextStyle(
                        color = textInk,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = inter,
                    ),
                    cursorBrush = SolidColor(notesAccent),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { onRename(name.value) }),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Spacer(Modifier.height(18.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The weighted spacer takes the leftover width, pushing Cancel and Save to the
                // right edge.
                Spacer(Modifier.weight(1f))
                NotesGhostText("Cancel", onClick = onDismiss)
                Spacer(Modifier.width(12.dp))
                Text(
                    text = "Save",
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = baloo,
                    modifier = Modifier
                        .mjTap { onRename(name.value) }
                        .clayNotesCta(CircleShape, 10.dp)
                        .padding(horizontal = 24.dp, vertical = 11.dp),
                )
            }
        }
    }
}
