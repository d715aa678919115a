package com.gardetia.munja.ui.slides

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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.theme.ClayShade
import com.gardetia.munja.ui.theme.Faint
import com.gardetia.munja.ui.theme.InputFill
import com.gardetia.munja.ui.theme.Muted
import com.gardetia.munja.ui.theme.SurfaceWhite
import com.gardetia.munja.ui.theme.TextInk
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.clayPressed
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.poppins

// Top bar of the board: back button, deck title and meta line, optional rehearse and
// present actions, and share and more buttons.
@Composable
private fun BoardTopBar(
    deck: SlideDeck,
    isCardView: Boolean,
    showRehearse: Boolean,
    showPresent: Boolean,
    onBack: () -> Unit,
    onRehearse: () -> Unit,
    onPresent: () -> Unit,
    onShare: () -> Unit,
    onMore: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .mjTap(onClick = onBack)
                .clayPressed(InputFill, CircleShape)
                .size(44.dp),
            contentAlignment = Alignment.Center,
        ) {
            MIcon("chevL", size = 17.dp, tint = Muted)
        }
        Spacer(Modifier.width(16.dp))
        // Weight 1 gives the title block only the width left after the fixed-size buttons, so long
        // titles and meta lines ellipsize instead of pushing the buttons off the bar.
        Column(Modifier.weight(1f)) {
            Text(
                deck.title,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = poppins,
                color = TextInk,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            val meta = deckMeta(deck)
            // Card view is flagged by prefixing the meta line, giving "Card view · " followed by
            // whatever deckMeta returns, so it takes no extra row.
            val metaWithFlag = if (isCardView) "Card view · $meta" else meta
            Text(
                metaWithFlag,
                fontSize = 12.5.sp,
                fontFamily = inter,
                color = Faint,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(14.dp))
        // Each optional action carries its own trailing spacer inside the condition, so hiding it
        // leaves no doubled 10dp gap.
        if (showRehearse) {
            // Padding comes after clayChip in the chain, so the chip is drawn around the padded
            // area and the label sits inset within it.
            Text(
                "Rehearse",
                fontSize = 14.sp, fontFamily = inter, fontWeight = FontWeight.SemiBold,
                color = SlidesInk,
                modifier = Modifier
                    .mjTap(onClick = onRehearse)
                    .clayChip(SurfaceWhite, ClayShade, CircleShape, 7.dp)
                    .padding(horizontal = 18.dp, vertical = 11.dp),
            )
            Spacer(Modifier.width(10.dp))
        }
        Box(
            modifier = Modifier
                .mjTap(onClick = onShare)
                .clayPressed(InputFill, CircleShape)
                .size(44.dp),
            contentAlignment = Alignment.Center,
        ) {
            MIcon("share", size = 17.dp, tint = Muted)
        }
        Spacer(Modifier.width(10.dp))
        // Present sits between share and more, while Rehearse sits before share; either can be
        // hidden without moving the other buttons' order.
        if (showPresent) {
            SlidesPillButton("Present", icon = "eye", onClick = onPresent)
            Spacer(Modifier.width(10.dp))
        }
        Box(
            modifier = Modifier
                .mjTap(onClick = onMore)
                .clayPressed(InputFill, CircleShape)
                .size(44.dp),
            contentAlignment = Alignment.Center,
        ) {
            MIcon("dots", size = 17.dp, tint = Muted)
        }
    }
}
