/*
 * Draws parts of the presentation screen's filmstrip in Compose: thumbnail cards for slides,
 * rounded pill labels, and small helpers that pass a slide's or trim candidate's index on to a
 * jump callback. FilmstripCard chooses between drawing the whole slide and showing only its title,
 * then puts a number or "set aside" under it. The file-level colours and FilmstripWidth are shared
 * by both composables, so a card and its label always use the same palette and size.
 */
package com.gardetia.munja.ui.slides.present

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.slides.Slide
import com.gardetia.munja.core.slides.SlideReveal
import com.gardetia.munja.core.slides.layout.SlideContext
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.slides.render.SlideCanvas
import com.gardetia.munja.ui.slides.render.SlideSurface
import com.gardetia.munja.ui.theme.inter

/**
 * Band fills set-aside thumbnails and Paper fills normal ones; Paper is also the text colour on an
 * active pill, and Quiet is the muted colour for secondary text.
 */
private val PresentBand = Color(0xFFF5EFE3)
private val PresentPaper = Color(0xFFFFFDF7)
private val PresentQuiet = Color(0xFF6B6460)

/** The strip's accent, its dark ink and its light tint. */
private val SlidesAmber = Color(0xFFF08C00)
private val SlidesAmberInk = Color(0xFFB36200)
private val SlidesAmberTint = Color(0xFFFFF0DC)
/**
 * Sets both the card column's width and its thumbnail's width; the thumbnail height is derived
 * from it.
 */
private val FilmstripWidth = 118.dp
/**
 * Passes the slide's zero-based index to onJump unchanged; the card label adds one only for
 * display.
 */
private fun jumpStripSlideOne(onJump: (Int) -> Unit, slide: Slide) {
    onJump(slide.index)
}
private fun jumpStripSlideTwo(onJump: (Int) -> Unit, slide: Slide) {
    onJump(slide.index)
}
/**
 * Passes the candidate's index to the same kind of jump callback that the slide helpers use.
 */
private fun jumpStripCandidate(onJump: (Int) -> Unit, candidate: TrimCandidate) {
    onJump(candidate.index)
}

/**
 * One filmstrip thumbnail — the slide itself drawn on [canvas] (or its title when
 * set aside), its 1-based number (or "set aside") under it.
 * The current one gets an accent border and a bold number.
 */
@Composable
private fun FilmstripCard(
    slide: Slide,
    current: Boolean,
    setAside: Boolean,
    canvas: SlideCanvas,
    context: SlideContext,
    onTap: () -> Unit,
) {
    // Gives a 16:9 thumbnail, e.g. 118 dp × 9/16 = 66.375 dp tall.
    val thumbHeight = FilmstripWidth * (9f / 16f)
    Column(
        modifier = Modifier
            .width(FilmstripWidth)
            .mjTap(onClick = onTap),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The modifier order matters: the border is drawn on the outer box, then a 2 dp padding
        // equal to the border width keeps the content inside it. The inner clip radius of 5 dp is
        // the outer 7 dp minus that inset, so the background and slide follow the border's curve.
        Box(
            modifier = Modifier
                .size(width = FilmstripWidth, height = thumbHeight)
                .then(
                    if (current) {
                        Modifier.border(
                            width = 2.dp,
                            color = SlidesAmber,
                            shape = RoundedCornerShape(7.dp),
                        )
                    } else {
                        // Cards that are not current get no border, but the padding is still
                        // applied, so a card's content stays the same size and position when it
                        // becomes current.
                        Modifier
                    },
                )
                .padding(2.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(if (setAside) PresentBand else PresentPaper),
            contentAlignment = Alignment.TopStart,
        ) {
            // A set-aside slide is shown by its title only, up to three centred lines, and is cut
            // off with an ellipsis beyond that.
            if (setAside) {
                Text(
                    text = slide.title,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(8.dp),
                    color = PresentQuiet,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = inter,
                    lineHeight = 12.sp,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                )
            } else {
                // Full reveal makes the thumbnail show every element of the slide, whatever reveal
                // step the main view is at.
                SlideSurface(
                    slide = slide,
                    reveal = SlideReveal.Full,
                    slideContext = context,
                    modifier = Modifier.matchParentSize(),
                    canvas = canvas,
                )
            }
        }
        Spacer(Modifier.height(5.dp))
        // Adds one to the index, so the slide at index 0 is labelled "1".
        Text(
            text = if (setAside) "set aside" else "${slide.index + 1}",
            color = if (current) SlidesAmberInk else PresentQuiet,
            fontSize = 10.sp,
            fontWeight = if (current) FontWeight.Bold else FontWeight.Medium,
            fontFamily = inter,
            maxLines = 1,
        )
    }
}

/** A tappable rounded label in the strip; [active] fills it with the dark accent. */
@Composable
private fun StripPill(label: String, active: Boolean, onTap: () -> Unit) {
    // The padding comes after the background, so the fill covers the padded area and makes the
    // pill shape around the text. Active pills use dark ink with paper-coloured text, and inactive
    // ones use the tint with ink text.
    Text(
        text = label,
        modifier = Modifier
            .mjTap(onClick = onTap)
            .clip(CircleShape)
            .background(if (active) SlidesAmberInk else SlidesAmberTint)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        color = if (active) PresentPaper else SlidesAmberInk,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = inter,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}
