package com.gardetia.munja.ui.slides

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.slides.Slide
import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.core.slides.SlideLanguage
import com.gardetia.munja.ui.theme.alert
import com.gardetia.munja.ui.theme.faint
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.poppins
import com.gardetia.munja.ui.theme.textInk

@Composable
private fun BoardMenu(
  deck: SlideDeck,
  onVersions: () -> Unit,
  onRetime: () -> Unit,
  onDuplicate: () -> Unit,
  onMarathi: () -> Unit,
  onRename: () -> Unit,
  onDelete: () -> Unit,
  onDismiss: () -> Unit,
) {
  Sheet(width = 380.dp, onDismiss = onDismiss) {
    Text(
      deck.title, color = textInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
      fontFamily = poppins, maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
    Spacer(Modifier.height(12.dp))
    SlidesMenuRow("history", "Versions", onVersions)
    SlidesMenuRow("cards", "Re-time the period", onRetime)
    SlidesMenuRow("pages", "Duplicate", onDuplicate)
    // Offered only for English decks
    if (deck.language == SlideLanguage.English) {
      SlidesMenuRow("flip", "मराठी version of this period", onMarathi)
    }
    SlidesMenuRow("edit", "Rename", onRename)
    // Only the destructive row is passed the alert colour.
    SlidesMenuRow("trash", "Delete", onDelete, alert)
  }
}

@Composable
private fun CardMenu(
  slide: Slide,
  language: SlideLanguage,
  onPolish: () -> Unit,
  onDuplicate: () -> Unit,
  onMove: () -> Unit,
  onOptional: () -> Unit,
  onAside: () -> Unit,
  onRemove: () -> Unit,
  onDismiss: () -> Unit,
) {
  Sheet(width = 380.dp, onDismiss = onDismiss) {
    // slide.index is shown one-based, so index 0 reads "Card 1". The title keeps to one line and a
    // long one ends in an ellipsis.
    Text(
      "Card ${slide.index + 1} · ${slide.title}", color = textInk, fontSize = 15.sp,
      fontWeight = FontWeight.SemiBold, fontFamily = poppins,
      maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
    Spacer(Modifier.height(3.dp))
    // The label uses the language passed in, not one read from the slide.
    Text(minutesLabel(slide.minutes, language), color = faint, fontSize = 12.sp, fontFamily = inter)
    Spacer(Modifier.height(12.dp))
    SlidesMenuRow("spark", "Polish this card", onPolish)
    SlidesMenuRow("cards", "Duplicate", onDuplicate)
    SlidesMenuRow("flip", "Move to...", onMove)
    // Once a card is optional, this menu offers no row to undo it.
    if (!slide.optional) {
      SlidesMenuRow("bookmark", "Make optional", onOptional)
    }
    // One callback serves both directions. The label follows slide.aside, so onAside must act on
    // the card's current state.
    SlidesMenuRow(
      "export",
      if (slide.aside) "Bring back into the period" else "Set aside",
      onAside,
    )
    SlidesMenuRow("trash", "Remove from the period", onRemove, alert)
  }
}
