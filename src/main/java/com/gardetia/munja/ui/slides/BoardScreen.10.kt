package com.gardetia.munja.ui.slides

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.notes.swallowTaps
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.clayPressed
import com.gardetia.munja.ui.theme.faint
import com.gardetia.munja.ui.theme.inputFill
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.textInk

// Modal card for renaming; tapping the dimmed backdrop dismisses it.
@Composable
private fun RenameDialog(initial: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // remember has no key, so the text is seeded from initial only once. A later change to initial
    // is ignored while the dialog stays in composition.
    val text = remember { mutableStateOf(initial) }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(textInk.copy(alpha = 0.28f))
            .mjTap(onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // swallowTaps keeps taps on the card from reaching the backdrop's mjTap, which would
        // dismiss the dialog. imePadding lifts the card above the soft keyboard.
        Column(
            modifier = Modifier
                .swallowTaps()
                .imePadding()
                .padding(24.dp)
                .widthIn(max = 460.dp)
                .clayCard(shape = RoundedCornerShape(26.dp), elevation = 24.dp)
                .padding(26.dp),
        ) {
            Text("Rename", fontFamily = baloo, fontWeight = FontWeight.Bold, fontSize = 21.sp, color = textInk)
            Spacer(Modifier.height(14.dp))
            // Inset pill field (recessed clayPressed) holding the text field.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clayPressed(fill = inputFill, shape = RoundedCornerShape(20.dp))
                    .height(54.dp)
                    .padding(horizontal = 18.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder sits under the field in the same Box and shows only while the
                // text is empty. A single space hides it.
                if (text.value.isEmpty()) {
                    Text("Name this period...", fontFamily = inter, fontSize = 14.5.sp, color = faint)
                }
                // take(64) caps the length, so pasted text longer than 64 characters is cut off
                // rather than rejected. Both Done here and Save below pass the trimmed text, so
                // typing only spaces confirms an empty string.
                BasicTextField(
                    value = text.value,
                    onValueChange = { text.value = it.take(64) },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(fontFamily = inter, fontWeight = FontWeight.Medium, fontSize = 15.sp, color = textInk),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { onConfirm(text.value.trim()) }),
                    cursorBrush = SolidColor(slidesAccent),
                )
            }
            Spacer(Modifier.height(18.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The weighted spacer pushes Cancel and Save to the end of the row.
                Spacer(Modifier.weight(1f))
                SlidesGhostText("Cancel", onClick = onDismiss)
                Spacer(Modifier.width(12.dp))
                SlidesPillButton("Save", onClick = { onConfirm(text.value.trim()) })
            }
        }
    }
}
