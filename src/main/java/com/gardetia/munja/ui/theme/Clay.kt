package com.gardetia.munja.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Shared "soft clay" decoration — tight band plates that give surfaces a clean
// beveled edge: every solid clay fill reads as a fill + light band at the top +
// shade band at the bottom + tight drop shadow.
//
// All gradient brushes are band-limited (colour stops interpolate INSIDE the top
// and bottom bands, then go transparent for the middle) so short pill elements
// get the same top-lit / bottom-shaded depth as tall ones, instead of being
// washed out by a whole-height gradient. Kept tight: at most one drop shadow per
// element.

// Band depth (dp) — fixed so platters stay consistent.
private val CardTopBand = 9.dp      // clayCard
/**
 * The shade bands are deeper than the light bands, so shading fades in over a longer run than the
 * highlight.
 */
private val CardShadeBand = 30.dp
private val BarTopBand = 8.dp       // clayBar
private val BarShadeBand = 26.dp
private val ChipTopBand = 5.dp      // clayChip
private val ChipShadeBand = 11.dp
/**
 * In pressed wells the top band carries the shade and the bottom band carries the light, reversing
 * the usual order.
 */
private val PressTopBand = 15.dp    // pressed wells (recessed: shade top)
private val PressLightBand = 8.dp
private val GradTopBand = 13.dp     // gradient plates
private val GradShadeBand = 26.dp
private val ToyTopBand = 14.dp      // clayToy
private val ToyShadeBand = 22.dp

/**
 * Comes first in every plate chain so the shadow sits outside the shape, before clip and
 * background.
 */
private fun Modifier.clayDrop(
    elevation: Dp,
    shape: Shape,
    tint: Color,
    alpha: Float,
): Modifier =
    if (elevation > 0.dp && alpha > 0f) {
        // clip = false keeps the shadow outside the later clip; otherwise the clip in the plate
        // chain would cut it off.
        shadow(
            elevation = elevation,
            shape = shape,
            clip = false,
            ambientColor = tint.copy(alpha = alpha),
            spotColor = tint.copy(alpha = alpha),
        )
    } else {
        // No shadow is drawn for zero elevation or fully transparent tint, so flat chips and wells
        // add no shadow layer.
        this
    }

// Carve the light band (top) + shade band (bottom) over whatever is behind.
private fun Modifier.clayInsets(
    topColor: Color,
    topBand: Dp,
    bottomColor: Color,
    bottomBand: Dp,
): Modifier =
    drawBehind {
        // Bands are sized in dp but expressed as fractions of the measured height, so tall and
        // short elements get the same absolute band depth until the clamp kicks in.
        val h = size.height
        // Skips drawing before layout, when the height is zero, which would otherwise make the
        // fraction divide by zero.
        if (h <= 0f) return@drawBehind
        // Each band is clamped to 2%–45% of the height so the two stops stay ordered and never
        // cross; e.g. a 20px-tall chip with an 11dp shade band at 2x density (22px) clamps to
        // 0.45, leaving a transparent middle from 0.45 to 0.55.
        val topFrac = (topBand.toPx() / h).coerceIn(0.02f, 0.45f)
        // Stored as a position from the top, so the bottom band begins here and runs to 1.0; with
        // both fractions capped at 0.45 this value is always at least 0.55.
        val bottomFrac = 1f - (bottomBand.toPx() / h).coerceIn(0.02f, 0.45f)
        // Draws inside the clipped shape, so the rectangle takes the plate's outline; both stops
        // at the transparent middle keep the fill untouched between the bands.
        drawRect(
            brush =
                Brush.verticalGradient(
                    colorStops =
                        arrayOf(
                            0f to topColor,
                            topFrac to Color.Transparent,
                            bottomFrac to Color.Transparent,
                            1f to bottomColor,
                        )
                ),
        )
    }

// A thin outline in the plate's shape, drawn only when rimAlpha is above zero.
private fun Modifier.clayRim(rim: Color, rimAlpha: Float, shape: Shape): Modifier =
    if (rimAlpha > 0f) border(1.5.dp, rim.copy(alpha = rimAlpha), shape) else this

// ── Plates ───────────────────────────────────────────────────────────────────

// Solid surfaces such as cards and panels.
fun Modifier.clayCard(
    shape: Shape = RoundedCornerShape(26.dp),
    fill: Color = surfaceWhite,
    elevation: Dp = 18.dp,
    shadowTint: Color = brand,
    shadowAlpha: Float = 0.55f,
    topHighlight: Float = 0.9f,
    shadeColor: Color = clayShade,
    bottomShade: Float = 0.14f,
    rim: Color = Color.White,
    rimAlpha: Float = 0f,
): Modifier =
    clayDrop(elevation, shape, shadowTint, shadowAlpha)
        .clip(shape)
        .background(fill, shape)
        .clayInsets(
            Color.White.copy(alpha = topHighlight),
            CardTopBand,
            shadeColor.copy(alpha = bottomShade),
            CardShadeBand,
        )
        .clayRim(rim, rimAlpha, shape)

// Bars — shallower plate for thin bars.
fun Modifier.clayBar(
    shape: Shape = RoundedCornerShape(28.dp),
    fill: Color = surfaceWhite,
    elevation: Dp = 14.dp,
    shadowTint: Color = brand,
    shadowAlpha: Float = 0.45f,
    topHighlight: Float = 0.9f,
    shadeColor: Color = clayShade,
    bottomShade: Float = 0.1f,
    rim: Color = Color.White,
    rimAlpha: Float = 0f,
): Modifier =
    clayDrop(elevation, shape, shadowTint, shadowAlpha)
        .clip(shape)
        .background(fill, shape)
        .clayInsets(
            Color.White.copy(alpha = topHighlight),
            BarTopBand,
            shadeColor.copy(alpha = bottomShade),
            BarShadeBand,
        )
        .clayRim(rim, rimAlpha, shape)

// Small coloured chips, flat unless given an elevation.
fun Modifier.clayChip(
    tint: Color,
    shadeInk: Color = clayShade,
    shape: Shape = CircleShape,
    elevation: Dp = 0.dp,
    shadowTint: Color = shadeInk,
    shadowAlpha: Float = 0.3f,
    topHighlight: Float = 0.55f,
    bottomShade: Float = 0.18f,
): Modifier =
    clayDrop(elevation, shape, shadowTint, shadowAlpha)
        .clip(shape)
        .background(tint, shape)
        .clayInsets(
            Color.White.copy(alpha = topHighlight),
            ChipTopBand,
            shadeInk.copy(alpha = bottomShade),
            ChipShadeBand,
        )

// Recessed "pressed" fields: SHADE TOP, soft WHITE bottom → reads as a sunken well.
fun Modifier.clayPressed(
    fill: Color = inputFill,
    shape: Shape = RoundedCornerShape(24.dp),
    elevation: Dp = 0.dp,
    shadowTint: Color = brand,
    shadowAlpha: Float = 0.18f,
    shadeColor: Color = clayShade,
    topShade: Float = 0.16f,
    bottomHighlight: Float = 0.35f,
): Modifier =
    clayDrop(elevation, shape, shadowTint, shadowAlpha)
        .clip(shape)
        .background(fill, shape)
        .clayInsets(
            shadeColor.copy(alpha = topShade),
            PressTopBand,
            Color.White.copy(alpha = bottomHighlight),
            PressLightBand,
        )

// ── Gradient plates ──────────────────────────────────────────────────────────

fun Modifier.clayGradient(
    top: Color,
    bottom: Color,
    shadowTint: Color,
    shadeColor: Color,
    shape: Shape = CircleShape,
    elevation: Dp = 14.dp,
    shadowAlpha: Float = 0.6f,
    topHighlight: Float = 0.35f,
    bottomShade: Float = 0.35f,
    diagonal: Boolean = false,
): Modifier {
    // The base gradient spans the whole height; the bands from clayInsets are drawn over it.
    val brush =
        if (diagonal) {
            // Offset.Infinite makes the gradient end at the element's bottom-right corner, so it
            // runs corner to corner for any size.
            Brush.linearGradient(colors = listOf(top, bottom), start = Offset.Zero, end = Offset.Infinite)
        } else {
            // Vertical gradient from top to bottom colour across the full height.
            Brush.verticalGradient(listOf(top, bottom))
        }
    // White top band + shade-coloured bottom band, both colour-stop fades (no whole-height wash).
    return clayDrop(elevation, shape, shadowTint, shadowAlpha)
        .clip(shape)
        .background(brush, shape)
        .clayInsets(
            Color.White.copy(alpha = topHighlight),
            GradTopBand,
            shadeColor.copy(alpha = bottomShade),
            GradShadeBand,
        )
}

// Primary CTAs.
fun Modifier.clayCta(
    shape: Shape = CircleShape,
    elevation: Dp = 16.dp,
): Modifier = clayGradient(ctaGradTop, ctaGradBottom, brand, ctaGradShade, shape, elevation, 0.65f)

/**
 * Uses the accent colour as the shadow tint, so the drop shadow matches the fill instead of the
 * brand colour.
 */
fun Modifier.clayHubCta(
    shape: Shape = CircleShape,
    elevation: Dp = 14.dp,
): Modifier = clayGradient(hubAccent, hubInk, hubAccent, ctaGradShade, shape, elevation, 0.55f)

/**
 * Same layout as the hub CTA with practice colours; the shadow alpha is passed by position.
 */
fun Modifier.clayPracticeCta(
    shape: Shape = CircleShape,
    elevation: Dp = 14.dp,
): Modifier = clayGradient(practiceAccent, practiceInk, practiceAccent, practiceGradShade, shape, elevation, 0.55f)

// Notes-coloured CTAs.
fun Modifier.clayNotesCta(
    shape: Shape = CircleShape,
    elevation: Dp = 14.dp,
): Modifier = clayGradient(notesAccent, notesInk, notesAccent, notesGradShade, shape, elevation, 0.55f)

// Chat bubbles.
fun Modifier.clayBubble(
    shape: Shape = CircleShape,
    elevation: Dp = 12.dp,
): Modifier = clayGradient(bubbleGradTop, bubbleGradBottom, chatAccent, bubbleGradShade, shape, elevation, 0.6f)

// Avatar discs.
fun Modifier.clayAvatar(
    shape: Shape = CircleShape,
    elevation: Dp = 12.dp,
): Modifier =
    clayGradient(avatarGradStart, avatarGradEnd, avatarGradStart, avatarGradShade, shape, elevation, 0.55f, 0.45f, 0.3f, diagonal = true)

// Chunky colourful masses with a deep shade band.
fun Modifier.clayToy(
    color: Color,
    darkShade: Color,
    shape: Shape = CircleShape,
    elevation: Dp = 12.dp,
    shadowTint: Color = color,
    shadowAlpha: Float = 0.5f,
    topHighlight: Float = 0.5f,
    bottomShade: Float = 0.38f,
): Modifier =
    clayDrop(elevation, shape, shadowTint, shadowAlpha)
        .clip(shape)
        .background(color, shape)
        .clayInsets(
            Color.White.copy(alpha = topHighlight),
            ToyTopBand,
            darkShade.copy(alpha = bottomShade),
            ToyShadeBand,
        )
