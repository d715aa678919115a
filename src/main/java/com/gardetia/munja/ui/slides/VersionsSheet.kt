/*
 * Draws a modal sheet over a dimmed backdrop that shows the deck as it is now, then up to eight of
 * its earlier versions, newest first, each with a Restore action. Tapping the backdrop or Close
 * calls onClose. Restore hands the chosen version to onRestore, and what restoring does is up to
 * the caller. Every day label is measured against the single nowMillis passed in, so all rows
 * agree on what "today" is.
 */
package com.gardetia.munja.ui.slides

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gardetia.munja.core.slides.DeckVersion
import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.notes.dayLabel
import com.gardetia.munja.ui.notes.swallowTaps
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.faint
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.textInk

/** The period's change history; restoring one puts the period back the way it
 *  was before that change. */
@Composable
fun VersionsSheet(deck: SlideDeck, nowMillis: Long, onRestore: (DeckVersion) -> Unit, onClose: () -> Unit) {
    // This full-screen box is the scrim, and tapping anywhere on it closes the sheet, so the card
    // inside has to keep its own taps from falling through to it.
    Box(Modifier.fillMaxSize().background(textInk.copy(alpha = 0.28f)).mjTap(onClick = onClose), Alignment.Center) {
        // swallowTaps starts the card's modifier chain, so it covers the outer 24dp margin as
        // well. widthIn stops the card at 460dp on wide screens.
        Column(
            Modifier.swallowTaps().padding(24.dp).widthIn(max = 460.dp)
                .clayCard(RoundedCornerShape(26.dp), elevation = 24.dp).padding(24.dp),
        ) {
            Text("Versions", color = textInk, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = baloo)
            Spacer(Modifier.height(6.dp))
            Text(
                "Restoring puts the period back the way it was before that change. What you have now is kept too.",
                color = muted, fontSize = 13.sp, lineHeight = 18.sp, fontFamily = inter,
            )
            Spacer(Modifier.height(16.dp))
            // The deck as it is now.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The filled 9dp dot marks the live state, setting it apart from the history icons
                // on the earlier versions below.
                Box(Modifier.clayChip(slidesAccent, slidesInk, CircleShape).size(9.dp))
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text("On the board now", color = textInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter)
                    Text(stripReadout(deck), color = faint, fontSize = 11.5.sp, fontFamily = inter)
                }
                // The live row's date comes from deck.updatedAtMillis, not from any version's
                // timestamp.
                Text(dayLabel(deck.updatedAtMillis, nowMillis), color = faint, fontSize = 12.sp, fontFamily = inter)
            }
            // With no versions, a hint replaces the list, but the live row above is shown either
            // way.
            if (deck.versions.isEmpty()) {
                Spacer(Modifier.height(14.dp))
                Text(
                    "No earlier versions yet. Every change you ask for adds one.",
                    color = faint, fontSize = 13.sp, lineHeight = 18.sp, fontFamily = inter,
                )
            } else {
                // Versions are sorted by createdAtMillis, newest first, and capped at eight. With
                // ten versions, the two oldest stay in deck.versions but get no row here.
                // sortedByDescending is stable, so versions with equal timestamps keep their list
                // order.
                deck.versions.sortedByDescending { it.createdAtMillis }.take(8).forEach { v ->
                    Spacer(Modifier.height(12.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        MIcon("history", 16.dp, muted)
                        Spacer(Modifier.width(11.dp))
                        Column(Modifier.weight(1f)) {
                            // A label wraps to two lines at most and then ends in an ellipsis, and
                            // weight(1f) gives the column only the width left over, so Restore
                            // always keeps its place.
                            Text(v.label, color = textInk, fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = inter, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            Text(dayLabel(v.createdAtMillis, nowMillis), color = faint, fontSize = 11.5.sp, fontFamily = inter)
                        }
                        // Only onRestore(v) runs here, and the sheet does not close itself.
                        SlidesGhostText("Restore") { onRestore(v) }
                    }
                }
            }
            Spacer(Modifier.height(18.dp))
            // Close sits at the end edge and calls the same onClose as the backdrop.
            SlidesGhostText("Close", Modifier.align(Alignment.End), onClose)
        }
    }
}
