package com.gardetia.munja.ui.notes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.muted

// Round, tappable clay button holding an arrow icon, placed at the given
// alignment inside the surrounding box. Draws nothing when not visible.
@Composable
private fun BoxScope.StageArrow(
    icon: String,
    alignment: Alignment,
    visible: Boolean,
    onClick: () -> Unit,
) {
    // Returning early skips the whole subtree, so a hidden arrow takes no space and gets no tap
    // handling; the surrounding box keeps its layout.
    if (!visible) return
    // Modifier order matters: the padding sits outside the tap area and card, while mjTap and
    // clayCard wrap the 46dp circle.
    Box(
        Modifier.align(alignment).padding(6.dp)
            .mjTap(onClick = onClick)
            .clayCard(CircleShape, depth = 10.dp)
            .size(46.dp),
        contentAlignment = Alignment.Center
    ) {
        MIcon(icon, 18.dp, muted)
    }
}
