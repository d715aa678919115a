package com.gardetia.munja.ui.slides

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.notes.swallowTaps
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.clayPressed
import com.gardetia.munja.ui.theme.inputFill
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.textInk

// Height reserved below each card tile.
private val CardFoot = 34.dp

@Composable
private fun AddTile(width: Dp, onClick: () -> Unit) {
    // The 3dp padding on each side is why the tile body is width - 6dp.
    Column(Modifier.width(width).padding(3.dp)) {
        // The tile's height comes from slideHeightFor, the same function that sizes slides,
        // applied to the inner width.
        Box(
            Modifier.width(width - 6.dp).height(slideHeightFor(width - 6.dp))
                .mjTap(onClick = onClick)
                .clayPressed(inputFill, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                MIcon("plus", 15.dp, muted)
                Spacer(Modifier.width(7.dp))
                Text("Add a card", color = muted, fontSize = 12.sp,
                    fontFamily = inter, fontWeight = FontWeight.SemiBold)
            }
        }
        // This gap plus CardFoot reserves the same space below the tile as below a card.
        Spacer(Modifier.height(7.dp))
        Spacer(Modifier.height(CardFoot))   // leaves room for the card foot
    }
}

// ── overlays ─────────────────────────────────────────────────────────────
@Composable
private fun Sheet(
    sheetWidth: Dp,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Dimmed backdrop; tapping it dismisses the sheet.
    Box(
        Modifier.fillMaxSize().background(textInk.copy(alpha = 0.28f)).mjTap(onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // swallowTaps comes first, so it covers the outer 24dp margin as well as the card, and
        // taps there don't reach the backdrop's dismiss. widthIn caps the card itself: for
        // sheetWidth 400dp, the card is at most 400dp wide and the content at most 352dp.
        Column(
            modifier = Modifier.swallowTaps()
                .padding(horizontal = 24.dp, vertical = 24.dp)
                .widthIn(max = sheetWidth)
                .clayCard(RoundedCornerShape(26.dp), elevation = 24.dp)
                .padding(horizontal = 24.dp, vertical = 24.dp),
            content = content,
        )
    }
}
