package com.gardetia.munja.ui.slides

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.slides.Slide
import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.core.slides.layout.SlideContext
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.slides.render.SlideCanvas
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.muted

/**
 * Sets the ghost dot's width and its offset past the card's right edge.
 */
private val GridGap = 16.dp

/** One board card: the slide thumbnail with its badges and tap targets, above the footer row. */
@Composable
private fun BoardCard(
    slide: Slide, deck: SlideDeck, cardW: Dp, canvas: SlideCanvas,
    ctx: SlideContext, selected: Boolean, recentlyEdited: Boolean, showGhostDot: Boolean,
    onTap: () -> Unit, onLayoutPop: () -> Unit, onMenu: () -> Unit, onSkip: () -> Unit,
) {
    Box(contentAlignment = androidx.compose.ui.Alignment.TopStart) {
        // Both branches apply the same 3.dp padding, so selection changes only the border, never
        // the card's layout size.
        Column(modifier = Modifier
            .width(cardW)
            .mjTap(onTap = onTap)
            .then(if (selected) androidx.compose.ui.Modifier.border(
                width = 3.dp, color = slidesAccent, shape = RoundedCornerShape(13.dp)
            ).padding(3.dp) else Modifier.padding(3.dp))) {
            // The Column is padded by 3.dp on each side in both states, so the thumbnail is always
            // cardW - 6.dp wide. Selecting a card draws the border inside that padding without
            // resizing the thumbnail.
            Box(modifier = Modifier.width(cardW - 6.dp)) {
                SlideMini(slide, slide.title, cardW - 6.dp, canvas = canvas, ctx = ctx,
                    cornerRadius = if (selected) 14.dp else 9.dp)
                // Left rail in the act's colour, or the accent colour when selected.
                Box(modifier = Modifier.align(androidx.compose.ui.Alignment.CenterStart)
                    .width(if (selected) 6.dp else 4.dp).fillMaxHeight().clip(
                        RoundedCornerShape(topStart = 9.dp, bottomStart = 9.dp)
                    ).background(if (selected) slidesAccent else actInk(slide.act)))

                // Corner mark for optional slides.
                if (slide.optional) {
                    Box(modifier = Modifier.align(androidx.compose.ui.Alignment.TopEnd).padding(5.dp)
                        .size(18.dp).border(1.5.dp, slidesAccent, RoundedCornerShape(topEnd = 8.dp)))
                }
                // Menu button on the thumbnail's top-right corner, shown on the selected card.
                if (selected) {
                    // This shares the TopEnd corner with the optional-slide mark. Declared later,
                    // it is drawn on top of that mark when both show.
                    Box(
                        modifier = Modifier.align(androidx.compose.ui.Alignment.TopEnd).padding(4.dp)
                            .mjTap(onTap = onMenu)
                            .clayCard(shape = androidx.compose.foundation.shape.CircleShape, elevation = 8.dp)
                            .size(28.dp),
                        contentAlignment = androidx.compose.ui.Alignment.Center,
                    ) { MIcon("dots", size = 14.dp, tint = muted) }
                }
                if (recentlyEdited) {
                    // The chip is pushed 6.dp down from the thumbnail's top edge, centred
                    // horizontally.
                    Text("Updated", modifier = Modifier.align(androidx.compose.ui.Alignment.TopCenter)
                        .offset(x = 0.dp, y = 6.dp)
                        .clayChip(tint = slidesTint, ink = slidesInk, shape = androidx.compose.foundation.shape.CircleShape)
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                        color = slidesInk, fontSize = 9.sp, fontWeight = FontWeight.Bold, fontFamily = inter)
                }
                // Tap overlay covering the whole thumbnail while the card is selected.
                if (selected) Box(modifier = Modifier.matchParentSize().mjTap(onTap = onLayoutPop))
            }
            Spacer(modifier = Modifier.height(7.dp))
            CardFootRow(slide, deck.language, onSkip)
        }
        // The dot is aligned to the card's right edge and shifted right by its own width, GridGap,
        // so it fills a GridGap-wide strip just outside the card. The outer Box's size is still
        // set by the Column.
        if (showGhostDot) Box(modifier = Modifier.align(androidx.compose.ui.Alignment.CenterEnd)
            .offset(x = GridGap).width(GridGap).height(8.dp).clip(CircleShape).background(slidesAccent))
    }
}
