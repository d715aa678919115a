package com.gardetia.munja.ui.slides

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.slides.Slide
import com.gardetia.munja.core.slides.SlideLanguage
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.textInk

private val CardFoot = 34.dp

// Footer row of a slide card: number chip, block glyph, title, act dot and a tappable time chip.
@Composable
private fun CardFootRow(
  slide: Slide,
  language: SlideLanguage,
  onPeek: () -> Unit,
) {
  // The fixed CardFoot height keeps every card's footer the same height, whatever the title
  // length.
  Row(
    modifier = Modifier.height(CardFoot),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Box(
      modifier = Modifier
        .clayChip(color = slidesTint, ink = slidesInk, shape = RoundedCornerShape(8.dp))
        .size(20.dp),
      contentAlignment = Alignment.Center,
    ) {
      // slide.index counts from zero, so the chip shows it plus one: index 0 reads "1".
      Text((slide.index + 1).toString(), color = slidesInk, fontSize = 10.sp, fontFamily = inter, fontWeight = FontWeight.Bold)
    }
    Spacer(Modifier.width(6.dp))
    MIcon(blockGlyph(slide.blockType), size = 13.dp, color = muted)
    Spacer(Modifier.width(6.dp))
    // The weight makes the title take whatever width the fixed-size items leave, so a long title
    // shrinks and ends in an ellipsis on one line instead of pushing the time chip off the row.
    Text(
      slide.title, modifier = Modifier.weight(1f), color = textInk,
      fontSize = 11.sp, fontFamily = inter, fontWeight = FontWeight.Medium, maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )
    Spacer(Modifier.width(6.dp))
    Box(
      Modifier.size(7.dp).clip(CircleShape).background(actInk(slide.act)),
    )
    Spacer(Modifier.width(6.dp))
    val baseMin = minutesLabel(slide.minutes, language)
    // mjTap comes first in the chain, so its touch area covers the chip and its padding, not just
    // the text.
    Text(
      if (slide.optional) "$baseMin · optional" else baseMin,
      modifier = Modifier.mjTap(onClick = onPeek).clayChip(
        color = slidesTint, ink = slidesInk, shape = CircleShape,
      ).padding(horizontal = 8.dp, vertical = 4.dp),
      color = slidesInk, fontSize = 10.sp, fontFamily = inter, fontWeight = FontWeight.SemiBold,
      maxLines = 1,
    )
  }
}
