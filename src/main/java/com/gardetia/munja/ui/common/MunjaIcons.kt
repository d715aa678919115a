/*
 * Draws named icons on a Compose Canvas, using shapes laid out on a 24 by 24 unit grid and scaled
 * to the canvas size. MIcon picks a shape by its string key and turns every grid coordinate into
 * pixels by multiplying it by one unit u. scaledPath turns flat lists of grid points into
 * straight-line paths. drawCircleColumn draws the dots icon. Outlines share one rounded Stroke
 * whose width is also given in grid units. The filled flag changes only the heart, bookmark, lock
 * and star icons.
 */
package com.gardetia.munja.ui.common

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp

/** Invokes [block] with the stroke width scaled to the 24-unit grid (`min(W,H)/24*sw`). */
private fun DrawScope.stroked(color: Color, strokeWidth: Float, block: DrawScope.(Float) -> Unit) =
    block(size.minDimension / 24f * strokeWidth)

/** Build a Path from a flat list of (x,y) pairs scaled by a 24-grid unit. */
private fun scaledPath(s: Float, vararg pts: Float): Path = Path().apply {
    // Walks the array two values at a time, so pts must hold an even count; an odd count makes
    // pts[i + 1] read past the end and throw, and an empty list gives an empty path.
    var i = 0
    while (i < pts.size) {
        val x = pts[i] * s; val y = pts[i + 1] * s
        // The first pair starts the path and every later pair adds a straight segment; the path
        // stays open unless the caller calls close().
        if (i == 0) moveTo(x, y) else lineTo(x, y)
        i += 2
    }
}

/**
 * Draws nothing for an unknown kind. A non-square size draws the icon in the top-left square whose
 * side is the shorter dimension.
 */
@Composable
fun MIcon(
    kind: String,
    size: Dp,
    color: Color,
    filled: Boolean = false,
    strokeWidth: Float = 2f,
) {
    Canvas(Modifier.size(size)) {
        // For a 48x32 px canvas, minDimension is 32, so u = 32 / 24 ≈ 1.33 px and grid point
        // (12,12) lands at (16,16) px.
        val u = this.size.minDimension / 24f // unit in px (24-grid -> size)
        // The width is in grid units, so the default 2f at u = 2 px gives a 4 px line. Round caps
        // and joins soften the open ends and the corners of the polylines.
        val sw = Stroke(width = strokeWidth * u, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // The else branch leaves the canvas empty for any key not listed.
        when (kind) {
            "plus" -> {
                // Two 14-unit strokes cross at the grid centre (12,12).
                drawPath(scaledPath(u, 12f,5f, 12f,19f), color, style = sw)
                drawPath(scaledPath(u, 5f,12f, 19f,12f), color, style = sw)
            }
            "send" -> {
                drawPath(scaledPath(u, 22f,2f, 11f,13f), color, style = sw)
                // The outline ends back at its start point instead of calling close(), so the
                // meeting point at (22,2) gets round caps rather than a join.
                drawPath(scaledPath(u, 22f,2f, 15f,22f, 11f,13f, 2f,9f, 22f,2f), color, style = sw)
            }
            "eye" -> {
                // The pupil and the eye outline share the centre (12,12). The outline is a closed
                // loop of eight straight segments, not a curve.
                drawCircle(color, 3f * u, Offset(12f * u, 12f * u), style = sw)
                drawPath(scaledPath(u, 2f,12f, 6f,6f, 12f,5f, 18f,6f, 22f,12f, 18f,18f, 12f,19f, 6f,18f, 2f,12f), color, style = sw)
            }
            "undo" -> {
                // The arrowhead and the shaft are separate paths that meet at (4,12). The shaft
                // bends down through a cubic to (21,19).
                drawPath(scaledPath(u, 9f,7f, 4f,12f, 9f,17f), color, style = sw)
                drawPath(Path().apply {
                    moveTo(4f*u, 12f*u); lineTo(14f*u, 12f*u)
                    cubicTo(17.9f*u, 12f*u, 21f*u, 14.5f*u, 21f*u, 17.5f*u); lineTo(21f*u, 19f*u)
                }, color, style = sw)
            }
            "chevD" -> drawPath(scaledPath(u, 5f,9f, 12f,16f, 19f,9f), color, style = sw)
            "chevU" -> drawPath(scaledPath(u, 5f,15f, 12f,8f, 19f,15f), color, style = sw)
            "chevL" -> drawPath(scaledPath(u, 15f,5f, 8f,12f, 15f,19f), color, style = sw)
            "chevR" -> drawPath(scaledPath(u, 9f,5f, 16f,12f, 9f,19f), color, style = sw)
            "chat" -> {
                val p = Path().apply {
                    moveTo(21f*u, 11.5f*u)
                    // Starts at the right middle and runs clockwise around the bubble. The tail is
                    // cut in between the two lineTo points at the lower left.
                    cubicTo(21f*u, 16.2f*u, 16.9f*u, 19.9f*u, 12f*u, 19.9f*u)
                    cubicTo(10.6f*u, 19.9f*u, 9.3f*u, 19.6f*u, 8.2f*u, 19f*u)
                    lineTo(3f*u, 21f*u); lineTo(4.9f*u, 16.9f*u)
                    cubicTo(4.3f*u, 15.3f*u, 4f*u, 13.5f*u, 4f*u, 11.5f*u)
                    cubicTo(4f*u, 6.8f*u, 8.1f*u, 3f*u, 12.5f*u, 3f*u)
                    cubicTo(16.9f*u, 3f*u, 21f*u, 6.8f*u, 21f*u, 11.5f*u); close()
                }
                drawPath(p, color, style = sw)
            }
            "heart" -> {
                val p = Path().apply {
                    moveTo(12f*u, 21f*u)
                    // The first control point equals the start point, which gives the heart its
                    // sharp bottom tip at (12,21).
                    cubicTo(12f*u, 21f*u, 3f*u, 14f*u, 3f*u, 8.5f*u)
                    cubicTo(3f*u, 5.4f*u, 5.4f*u, 3.5f*u, 8f*u, 3.5f*u)
                    // Both upper lobes meet at (12,5), which forms the notch at the top.
                    cubicTo(10f*u, 3.5f*u, 12f*u, 5f*u, 12f*u, 5f*u)
                    cubicTo(12f*u, 5f*u, 14f*u, 3.5f*u, 16f*u, 3.5f*u)
                    cubicTo(18.6f*u, 3.5f*u, 21f*u, 5.4f*u, 21f*u, 8.5f*u)
                    cubicTo(21f*u, 14f*u, 12f*u, 21f*u, 12f*u, 21f*u); close()
                }
                // When filled is true, drawPath uses its default Fill style, so no stroke is
                // drawn.
                if (filled) drawPath(p, color) else drawPath(p, color, style = sw)
            }
            "comment" -> {
                val p = Path().apply {
                    // Uses the same path as "chat".
                    moveTo(21f*u, 11.5f*u)
                    cubicTo(21f*u, 16.2f*u, 16.9f*u, 19.9f*u, 12f*u, 19.9f*u)
                    cubicTo(10.6f*u, 19.9f*u, 9.3f*u, 19.6f*u, 8.2f*u, 19f*u)
                    lineTo(3f*u, 21f*u); lineTo(4.9f*u, 16.9f*u)
                    cubicTo(4.3f*u, 15.3f*u, 4f*u, 13.5f*u, 4f*u, 11.5f*u)
                    cubicTo(4f*u, 6.8f*u, 8.1f*u, 3f*u, 12.5f*u, 3f*u)
                    cubicTo(16.9f*u, 3f*u, 21f*u, 6.8f*u, 21f*u, 11.5f*u); close()
                }
                drawPath(p, color, style = sw)
            }
            "bookmark" -> {
                // close() adds the final edge from (6,21) back to (6,3). The V notch at (12,16)
                // forms the ribbon tail.
                val p = scaledPath(u, 6f,3f, 18f,3f, 18f,21f, 12f,16f, 6f,21f).apply { close() }
                if (filled) drawPath(p, color) else drawPath(p, color, style = sw)
            }
            "flip" -> {
                // Two small arrowheads, at the top-left and bottom-right corners, point in
                // opposite directions. Each is made of a short stroke plus a chevron meeting at
                // (6,5) or (18,19).
                drawPath(scaledPath(u, 3f,8f, 6f,5f, 6f,7f), color, style = sw)
                drawPath(scaledPath(u, 4f,7f, 6f,5f, 8f,7f), color, style = sw)
                drawPath(scaledPath(u, 21f,16f, 18f,19f, 18f,17f), color, style = sw)
                drawPath(scaledPath(u, 20f,17f, 18f,19f, 16f,17f), color, style = sw)
            }
            "search" -> {
                drawCircle(color, 6.5f * u, Offset(10.5f * u, 10.5f * u), style = sw)
                drawPath(scaledPath(u, 15.3f,15.3f, 20f,20f), color, style = sw)
            }
            "cross" -> {
                drawPath(scaledPath(u, 6.6f,6.6f, 17.4f,17.4f), color, style = sw)
                drawPath(scaledPath(u, 17.4f,6.6f, 6.6f,17.4f), color, style = sw)
            }
            "lock" -> {
                drawPath(Path().apply {
                    // The shackle is an open arch whose feet stop at y = 11, the top edge of the
                    // body rectangle drawn below.
                    moveTo(8f*u, 11f*u); lineTo(8f*u, 8f*u)
                    cubicTo(8f*u, 5.8f*u, 9.8f*u, 4f*u, 12f*u, 4f*u)
                    cubicTo(14.2f*u, 4f*u, 16f*u, 5.8f*u, 16f*u, 8f*u)
                    lineTo(16f*u, 11f*u)
                }, color, style = sw)
                // Only the body switches to Fill; the shackle always stays stroked.
                drawRoundRect(color, Offset(5f*u, 11f*u), Size(14f*u, 9f*u),
                    cornerRadius = CornerRadius(2.5f*u, 2.5f*u),
                    style = if (filled) Fill else sw)
            }
            "pages" -> {
                // Two equal 13x15 cards, offset by (5,-3), overlap to suggest stacked pages.
                drawRoundRect(color, Offset(8f*u, 3f*u), Size(13f*u, 15f*u),
                    cornerRadius = CornerRadius(2f*u, 2f*u), style = sw)
                drawRoundRect(color, Offset(3f*u, 6f*u), Size(13f*u, 15f*u),
                    cornerRadius = CornerRadius(2f*u, 2f*u), style = sw)
            }
            "gear" -> {
                // Drawn as two concentric circles with radii 3 and 8, without teeth.
                drawCircle(color, 3f * u, Offset(12f * u, 12f * u), style = sw)
                drawCircle(color, 8f * u, Offset(12f * u, 12f * u), style = sw)
            }
            "hub" -> {
                // The top layer is a diamond closed by repeating its first point. The chevron
                // below it sits 5 units lower.
                drawPath(scaledPath(u, 12f,3f, 3f,8f, 12f,13f, 21f,8f, 12f,3f), color, style = sw)
                drawPath(scaledPath(u, 3f,13f, 12f,18f, 21f,13f), color, style = sw)
            }
            "mind" -> {
                drawCircle(color, 3f * u, Offset(12f * u, 12f * u), style = sw)
                drawCircle(color, 2f * u, Offset(5f * u, 5f * u), style = sw)
                drawCircle(color, 2f * u, Offset(19f * u, 5f * u), style = sw)
                drawCircle(color, 2f * u, Offset(5f * u, 19f * u), style = sw)
                drawCircle(color, 2f * u, Offset(19f * u, 19f * u), style = sw)
                drawPath(scaledPath(u, 7f,7f, 10f,10f), color, style = sw)
                drawPath(scaledPath(u, 17f,7f, 14f,10f), color, style = sw)
                drawPath(scaledPath(u, 7f,17f, 10f,14f), color, style = sw)
                drawPath(scaledPath(u, 17f,17f, 14f,14f), color, style = sw)
            }
            "trash" -> {
                drawPath(scaledPath(u, 4f,6.5f, 20f,6.5f), color, style = sw)
                // The handle rises 2.5 units above the lid line. The body tapers from 12 units
                // wide at the top to 10 units at the bottom.
                drawPath(scaledPath(u, 9.5f,6.5f, 9.5f,4f, 14.5f,4f, 14.5f,6.5f), color, style = sw)
                drawPath(scaledPath(u, 6f,6.5f, 7f,20.5f, 17f,20.5f, 18f,6.5f), color, style = sw)
                drawPath(scaledPath(u, 10f,10f, 10.4f,17f), color, style = sw)
                drawPath(scaledPath(u, 14f,10f, 13.6f,17f), color, style = sw)
            }
            "edit" -> {
                // The box outline leaves its top-right corner open, where the pencil polygon
                // overlaps it.
                drawPath(scaledPath(u, 11f,4f, 4f,4f, 4f,20f, 20f,20f, 20f,13f), color, style = sw)
                drawPath(scaledPath(u, 18.5f,2.5f, 21.5f,5.5f, 12f,15f, 8f,16f, 9f,12f, 18.5f,2.5f).apply { close() },
                    color, style = sw)
            }
            "print" -> {
                // The paper feed sits above the body, and the output sheet is a closed rectangle
                // that overlaps the body's lower half.
                drawPath(scaledPath(u, 7f,8f, 7f,3f, 17f,3f, 17f,8f), color, style = sw)
                drawRoundRect(color, Offset(3f*u, 8f*u), Size(18f*u, 8f*u),
                    cornerRadius = CornerRadius(2.5f*u, 2.5f*u), style = sw)
                drawPath(scaledPath(u, 7f,13.5f, 17f,13.5f, 17f,21f, 7f,21f).apply { close() },
                    color, style = sw)
            }
            "export" -> {
                drawPath(scaledPath(u, 4f,15f, 4f,21f, 20f,21f, 20f,15f), color, style = sw)
                drawPath(scaledPath(u, 7f,8f, 12f,3f, 17f,8f), color, style = sw)
                // The shaft runs from the arrow tip at (12,3) down to y = 15, the height where the
                // tray sides start.
                drawPath(scaledPath(u, 12f,3f, 12f,15f), color, style = sw)
            }
            "history" -> {
                drawCircle(color, 9f * u, Offset(12f * u, 12f * u), style = sw)
                // The hands start at the centre, and the short hand ends at (16,14).
                drawPath(scaledPath(u, 12f,7f, 12f,12f, 16f,14f), color, style = sw)
            }
            "feed" -> {
                // Two page outlines meet along the spine line at x = 12.
                drawPath(scaledPath(u, 12f,6f, 5f,5f, 5f,18f, 12f,19f), color, style = sw)
                drawPath(scaledPath(u, 12f,6f, 19f,5f, 19f,18f, 12f,19f), color, style = sw)
                drawPath(scaledPath(u, 12f,6f, 12f,19f), color, style = sw)
            }
            "notesDoc" -> {
                // The outline steps in at (14,2) to (20,8), and the second path draws the folded
                // corner's inner edge.
                drawPath(scaledPath(u, 6f,2f, 14f,2f, 20f,8f, 20f,22f, 6f,22f, 6f,2f).apply { close() },
                    color, style = sw)
                drawPath(scaledPath(u, 14f,2f, 14f,8f, 20f,8f), color, style = sw)
                drawPath(scaledPath(u, 9f,13f, 16f,13f), color, style = sw)
                drawPath(scaledPath(u, 9f,17f, 14f,17f), color, style = sw)
            }
            "cards" -> {
                drawRoundRect(color, Offset(3f*u, 6f*u), Size(13f*u, 16f*u),
                    cornerRadius = CornerRadius(2f*u, 2f*u), style = sw)
                // Only the top and right edges of the back card are drawn, so it shows behind the
                // front card.
                drawPath(scaledPath(u, 8f,3f, 21f,3f, 21f,18f), color, style = sw)
            }
            "camera" -> {
                drawRoundRect(color, Offset(3f*u, 7f*u), Size(18f*u, 12f*u),
                    cornerRadius = CornerRadius(4f*u, 4f*u), style = sw)
                // The viewfinder bump sits on the body's top edge at y = 7.
                drawPath(scaledPath(u, 9f,7f, 10f,4.5f, 14f,4.5f, 15f,7f), color, style = sw)
                drawCircle(color, 3.4f * u, Offset(12f * u, 13f * u), style = sw)
            }
            "mic" -> {
                // The corner radius of 3 is half the 6-unit width, so the capsule ends are fully
                // round.
                drawRoundRect(color, Offset(9f*u, 2f*u), Size(6f*u, 12f*u),
                    cornerRadius = CornerRadius(3f*u, 3f*u), style = sw)
                drawPath(scaledPath(u, 5f,10f, 5f,12f), color, style = sw)
                drawPath(scaledPath(u, 19f,10f, 19f,12f), color, style = sw)
                drawPath(scaledPath(u, 5f,12f, 7f,16f, 12f,18f, 17f,16f, 19f,12f), color, style = sw)
                drawPath(scaledPath(u, 12f,18f, 12f,22f), color, style = sw)
            }
            "share" -> {
                // The three nodes have radius 2.6. Both connectors begin and end about 2.8 units
                // from the centres, just past the circle edges.
                drawCircle(color, 2.6f * u, Offset(18f * u, 5f * u), style = sw)  // top
                drawCircle(color, 2.6f * u, Offset(6f * u, 12f * u), style = sw)   // left
                drawCircle(color, 2.6f * u, Offset(18f * u, 19f * u), style = sw)  // bottom
                drawPath(scaledPath(u, 8.4f,13.4f, 15.6f,17.6f), color, style = sw)
                drawPath(scaledPath(u, 15.6f,6.4f, 8.4f,10.6f), color, style = sw)
            }
            "star" -> {
                // Ten points alternate between outer tips and inner corners, and close() joins the
                // last corner back to the top tip.
                val p = scaledPath(u, 12f,3f, 14.29f,8.85f, 20.56f,9.22f, 15.71f,13.21f, 17.29f,19.28f, 12f,15.9f, 6.71f,19.28f, 8.29f,13.21f, 3.44f,9.22f, 9.71f,8.85f).apply { close() }
                if (filled) drawPath(p, color) else drawPath(p, color, style = sw)
            }
            "clip" -> {
                drawPath(scaledPath(u,16f,8f, 8.5f,15.5f, 8.5f,17f, 10f,17f, 17.5f,9.5f, 17.5f,7f, 15f,7f, 7f,15f, 7f,17.5f, 9.5f,20f, 12f,20f), color, style = sw)
            }
            "dots" -> {
                // The dots ignore strokeWidth because they are always filled.
                drawCircleColumn(color, u)
            }
            "check" -> drawPath(scaledPath(u, 5f,12.6f, 9.8f,17.4f, 19f,6.6f), color, style = sw)
            "reels" -> {
                // The one-argument CornerRadius uses the same x and y radius.
                drawRoundRect(color, Offset(3f*u, 4f*u), Size(18f*u, 16f*u), cornerRadius = CornerRadius(4f*u), style = sw)
                val p = scaledPath(u, 10f,9f, 15f,12f, 10f,15f).apply { close() }
                // The play triangle has no style argument, so it is always filled, whatever the
                // filled flag says.
                drawPath(p, color)
            }
            "spark" -> {
                // The eight-point spark is always filled and ignores the filled flag.
                drawPath(scaledPath(u, 12f,3f, 13.6f,9.4f, 20f,11f, 13.6f,12.6f, 12f,19f, 10.4f,12.6f, 4f,11f, 10.4f,9.4f).apply { close() }, color)
            }
            else -> {}
        }
    }
}

/**
 * Three filled dots of radius 1.7 sit 7 units apart on the vertical centre line x = 12.
 */
private fun DrawScope.drawCircleColumn(color: Color, u: Float) {
    drawCircle(color, 1.7f*u, Offset(12f*u, 5f*u))
    drawCircle(color, 1.7f*u, Offset(12f*u, 12f*u))
    drawCircle(color, 1.7f*u, Offset(12f*u, 19f*u))
}
