package com.gardetia.munja.ui.slides

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.slides.Slide
import com.gardetia.munja.core.slides.SlideLanguage
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.theme.Faint
import com.gardetia.munja.ui.theme.InputFill
import com.gardetia.munja.ui.theme.Inter
import com.gardetia.munja.ui.theme.Muted
import com.gardetia.munja.ui.theme.Poppins
import com.gardetia.munja.ui.theme.clayPressed

/** Height of the footer row under an aside card. */
private val CardFoot: Dp = 34.dp

/**
 * Card for a set-aside slide. Tapping the card and tapping "Bring back" both call onPick.
 */
@Composable
private fun AsideSlot(
    slide: Slide,
    width: Dp,
    language: SlideLanguage,
    onPick: () -> Unit,
) {
    // Inner widths subtract 6.dp because this 3.dp padding takes 3.dp on each side. For example,
    // width 120.dp leaves a 114.dp card.
    Column(Modifier.width(width).padding(3.dp)) {
        // Tappable card with the slide title and a set-aside note.
        Column(
            Modifier
                .width(width - 6.dp)
                .height(slideHeightFor(width - 6.dp))
                .mjTap(onClick = onPick)
                .clayPressed(InputFill, RoundedCornerShape(10.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            // The title is capped at three lines with an ellipsis, so long titles cannot overflow
            // the card's fixed height.
            Text(
                slide.title,
                color = Muted,
                fontFamily = Poppins,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 15.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "set aside — bring back any time",
                color = Faint,
                fontFamily = Inter,
                fontSize = 9.5.sp,
                lineHeight = 13.sp,
            )
        }
        // Footer — slide number and minutes + bring-back.
        Spacer(Modifier.height(7.dp))
        Row(
            Modifier.height(CardFoot),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The index is zero-based, so slide 0 shows as "1". weight(1f) gives the label the
            // leftover width and pushes "Bring back" to the row's end.
            Text(
                (slide.index + 1).toString() + "  " + minutesLabel(slide.minutes, language),
                modifier = Modifier.weight(1f),
                color = Faint,
                fontFamily = Inter,
                fontSize = 10.sp,
            )
            SlidesGhostText("Bring back", onClick = onPick)
        }
    }
}
