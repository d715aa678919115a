/*
 * Lays out the refine drawer's bottom input row as a stateless composable. The caller owns the
 * prompt text, the scope and the busy flag, and receives every edit, scope change and send through
 * callbacks. The prompt field takes whatever width is left after the scope toggle and the fixed 52
 * dp send button. A send can start from either the keyboard's Send key or a tap on the button.
 */
package com.gardetia.munja.ui.notes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.notes.RefineScope
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.theme.chipLavender
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.clayNotesCta
import com.gardetia.munja.ui.theme.clayPressed
import com.gardetia.munja.ui.theme.clayShade
import com.gardetia.munja.ui.theme.faint
import com.gardetia.munja.ui.theme.inputFill
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.notesAccent
import com.gardetia.munja.ui.theme.textInk

// Input row of the refine drawer: scope toggle, prompt field and send button.
@Composable
private fun InputRow(
    value: String,
    scope: RefineScope,
    count: Int,
    busy: Boolean,
    onValueChange: (String) -> Unit,
    onScopeChange: (RefineScope) -> Unit,
    onSend: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The scope, count and scope callback go straight to ScopeToggle, so this row keeps no
        // state of its own.
        ScopeToggle(scope, count, onScopeChange)
        Spacer(Modifier.width(10.dp))
        // The clayPressed surface comes before height and padding, so it fills the whole 52 dp
        // pill while the 18 dp horizontal padding insets only the text.
        Box(
            modifier = Modifier
                .weight(1f)
                .clayPressed(inputFill, CircleShape)
                .height(52.dp)
                .padding(horizontal = 18.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // Placeholder shown while the field is empty
            if (value.isEmpty()) {
                // The placeholder and the field share this box and its CenterStart alignment, so
                // the hint sits where typed text will begin and disappears with the first
                // character.
                Text(
                    "Ask Munja to change something...",
                    color = faint,
                    fontSize = 14.sp,
                    fontFamily = inter,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Because the field is single-line with ImeAction.Send, the keyboard shows a Send key
            // instead of a newline, and that key calls the same onSend as the button.
            BasicTextField(
                value,
                onValueChange,
                Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = textInk, fontSize = 14.5.sp, fontFamily = inter),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { onSend() }),
                singleLine = true,
                cursorBrush = SolidColor(notesAccent)
            )
        }
        Spacer(Modifier.width(10.dp))
        // The button is 52 dp, the same height as the field, so both line up in the centered row.
        // While busy it uses the chipLavender chip surface, otherwise clayNotesCta.
        Box(
            modifier = Modifier
                .mjTap(onClick = onSend)
                .then(
                    if (busy) Modifier.clayChip(chipLavender, clayShade, CircleShape)
                    else Modifier.clayNotesCta(CircleShape, 12.dp)
                )
                .size(52.dp),
            contentAlignment = Alignment.Center
        ) {
            // The icon tint follows the same busy flag: muted on the busy surface, white
            // otherwise.
            MIcon("send", 20.dp, if (busy) muted else Color.White)
        }
    }
}
