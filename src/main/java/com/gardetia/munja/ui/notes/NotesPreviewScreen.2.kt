package com.gardetia.munja.ui.notes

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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.notes.NoteSet
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjSquish
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.faint
import com.gardetia.munja.ui.theme.inputFill
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.poppins
import com.gardetia.munja.ui.theme.textInk
import com.gardetia.munja.ui.theme.clayNotesCta
import com.gardetia.munja.ui.theme.clayPressed

// Top bar of the notes preview: back, share and more controls,
// with the note title and meta line.
@Composable
private fun PreviewTopBar(set: NoteSet, onBack: () -> Unit, onShare: () -> Unit, onMore: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tap handler is applied before the clay background and size, so the touch target and
        // press styling cover the whole 44dp circle.
        Box(
            Modifier
                .mjTap(onClick = onBack)
                .clayPressed(inputFill, CircleShape)
                .size(44.dp),
            contentAlignment = Alignment.Center,
        ) { MIcon("chevL", 17.dp, tint = muted) }

        Spacer(Modifier.width(16.dp))
        // Weight 1f makes the title column take only the width left after the fixed-size buttons,
        // so long titles ellipsize instead of pushing the share and more controls off the row.
        Column(Modifier.weight(1f)) {
            Text(
                text = set.title,
                fontFamily = poppins,
                fontWeight = FontWeight.SemiBold,
                fontSize = 18.sp,
                color = textInk,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            // The meta line is also capped at one line, which keeps the top bar a fixed height
            // whatever previewMeta returns.
            Text(
                text = previewMeta(set),
                fontFamily = inter,
                fontSize = 12.5.sp,
                color = faint,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        Spacer(Modifier.width(14.dp))
        // The share action is a pill with text rather than an icon-only circle, so it has no fixed
        // size and its width follows its padding and label.
        Row(
            Modifier
                .mjSquish(onClick = onShare)
                .clayNotesCta(CircleShape, 12.dp)
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MIcon("share", 17.dp, tint = Color.White)
            Spacer(Modifier.width(9.dp))
            Text(
                text = "Share PDF",
                fontFamily = baloo,
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp,
                color = Color.White,
            )
        }

        Spacer(Modifier.width(10.dp))
        // This mirrors the back button: same 44dp circle, fill and icon size, so both ends of the
        // bar balance visually.
        Box(
            Modifier
                .mjTap(onClick = onMore)
                .clayPressed(inputFill, CircleShape)
                .size(44.dp),
            contentAlignment = Alignment.Center,
        ) { MIcon("dots", 17.dp, tint = muted) }
    }
}
