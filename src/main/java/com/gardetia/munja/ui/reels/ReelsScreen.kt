/*
 * Renders a vertical, swipeable feed over the fixed list of three reels, with a category chip bar,
 * a reel card, an action rail and up/down controls. ReelsScreen keeps its state in saveable
 * variables: index picks the reel, ended swaps the whole screen for a caught-up view, tab marks
 * the chosen chip and paused flips the center button. Swipes on the card, chevron taps and chip
 * taps all change that state through the local next, prev and selectTab functions, and the
 * Back-to-top button resets it directly. The card paints its background with Scene, keyed by the
 * reel id, and layers a caption, a progress bar and the play/pause button on top, while RailBtn
 * builds the icon-and-label buttons of the rail.
 */
package com.gardetia.munja.ui.reels

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gardetia.munja.ui.branding.MunjaMascot
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.theme.canvas
import com.gardetia.munja.ui.theme.chatAccent
import com.gardetia.munja.ui.theme.flash
import com.gardetia.munja.ui.theme.hubAccent
import com.gardetia.munja.ui.theme.hubInk
import com.gardetia.munja.ui.theme.hubTint
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.mindAccent
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.poppins
import com.gardetia.munja.ui.theme.reelsAccent
import com.gardetia.munja.ui.theme.reelsTint
import com.gardetia.munja.ui.theme.surfaceWhite
import com.gardetia.munja.ui.theme.textInk

// The fixed demo reels shown in the feed.
private val reels = listOf(
    Reel("bio", "Biology", mindAccent, Color(0xFFE7FAF3),
        "How plants make their food", "Photosynthesis, explained in 60 seconds.",
        "2.4k", "812", "134"),
    Reel("phys", "Physics", chatAccent, Color(0xFFE9EEFF),
        "Why the sky is blue", "Light scattering, minus the jargon.",
        "5.1k", "1.2k", "209"),
    Reel("math", "Math", hubAccent, Color(0xFFF0EAFF),
        "The endless magic of π", "One circle, infinite digits.",
        "3.7k", "998", "176"),
)

// Reels: a scrollable category bar on top, then the reel and its rail
// side-by-side, roughly centered. Swipe/click the arrows to move between
// reels; picking a category jumps to its first reel; the Back-to-top button on
// the ended screen returns to the start.
@Composable
fun ReelsScreen() {
    // Index into reels, kept between 0 and reels.size - 1 by next, prev, selectTab and Back to
    // top, so reels[index] below never goes out of range; rememberSaveable keeps it across
    // configuration changes.
    var index by rememberSaveable { mutableStateOf(0) }
    // One flag for the whole feed, not keyed by index, so a paused state carries over when moving
    // to another reel.
    var paused by rememberSaveable { mutableStateOf(false) }   // true while paused
    var tab by rememberSaveable { mutableStateOf("For You") }    // selected category
    // When true, the caught-up view replaces the feed; index is left on the last reel while it
    // shows.
    var ended by rememberSaveable { mutableStateOf(false) }      // "caught up" state
    // "For You", "History" and "Chemistry" match no reel subject, so tapping them only moves the
    // highlight.
    val cats = listOf("For You", "Biology", "Physics", "Math", "History", "Chemistry")

    // At the last reel the index stays put and ended is set instead; with three reels, next() at
    // index 2 shows the caught-up view and index remains 2.
    fun next() {
        if (index >= reels.size - 1) ended = true else index += 1
    }
    // Leaving the caught-up view takes priority over moving back, so prev() from there returns to
    // the last reel rather than the one before it; at index 0 it does nothing.
    fun prev() {
        if (ended) ended = false
        else if (index > 0) index -= 1
    }
    // Selecting a category jumps to that category's first reel.
    fun selectTab(c: String) {
        // The tab is set even when no reel matches, so the chip highlights while the feed stays
        // where it was.
        tab = c
        // Finds the first reel whose subject equals the chip text; "Physics" gives 1, while "For
        // You" gives -1 and leaves index and ended unchanged.
        val i = reels.indexOfFirst { it.subject == c }
        // Clearing ended here means a matching chip also leaves the caught-up view, although the
        // chip bar is not drawn while that view is shown.
        if (i >= 0) { index = i; ended = false }
    }

    // "You're all caught up" — shown after the last reel.
    if (ended) {
        // Full-screen caught-up view; it draws only from constants, so nothing here depends on
        // index.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.linearGradient(listOf(reelsTint, canvas))),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            MunjaMascot(size = 116.dp)
            Spacer(Modifier.height(10.dp))
            Text("You're all caught up!", color = textInk, fontSize = 30.sp,
                fontWeight = FontWeight.Bold, fontFamily = poppins)
            Text(
                "You've seen today's reels. Saved ones are waiting in your HUB.",
                modifier = Modifier.widthIn(max = 380.dp), color = muted, fontSize = 16.sp,
                fontFamily = inter, textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(28.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                Text(
                    "↑ Back to top",
                    color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter,
                    modifier = Modifier.clip(CircleShape).background(reelsAccent).mjTap { ended = false; index = 0 }
                        .padding(horizontal = 28.dp, vertical = 14.dp),
                )
                Text(
                    "Go to HUB",
                    color = hubInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter,
                    modifier = Modifier.clip(CircleShape).background(hubTint)
                        .padding(horizontal = 28.dp, vertical = 14.dp),
                )
            }
        }
        // Returning early skips composing the feed, so the liked, saved and drag state below is
        // only created while a reel is on screen.
        return
    }

    // Safe to index directly because every path that changes index keeps it in range.
    val reel = reels[index]
    // Keyed by index, so moving to another reel resets the value to false, and returning to a reel
    // that was liked also shows it unliked again.
    var liked by rememberSaveable(index) { mutableStateOf(false) }
    var saved by rememberSaveable(index) { mutableStateOf(false) }
    // Running vertical drag total in pixels for the current gesture; it is plain remember state,
    // not saved, and is zeroed at the end of each drag.
    var drag by remember { mutableStateOf(0f) }

    // The background gradient starts from the current reel's tint, so it changes with every swipe.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.linearGradient(listOf(reel.tint, canvas))),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Scrollable category filter bar. Picking a category jumps the reels to
        // that subject's first clip.
        Row(
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(start = 30.dp, top = 20.dp, end = 30.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One pill per category; the selected one gets the accent fill and white text.
            cats.forEach { c ->
                val on = c == tab
                Text(
                    c,
                    color = if (on) Color.White else muted,
                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter,
                    modifier = Modifier.clip(CircleShape)
                        .background(if (on) reelsAccent else surfaceWhite)
                        .mjTap { selectTab(c) }
                        .padding(horizontal = 16.dp, vertical = 11.dp),
                )
            }
        }

        // Reel + rail side-by-side, vertically centered, horizontally centered.
        Row(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The reel itself.
            Box(
                modifier = Modifier
                    .width(348.dp).height(600.dp)
                    .clip(RoundedCornerShape(28.dp))
                    .background(surfaceWhite)
                    .pointerInput(index) {
                        // The pointerInput key is index, so this detector restarts whenever the
                        // reel changes and a drag in progress at that moment is dropped.
                        detectVerticalDragGestures(
                            onDragEnd = {
                                when {
                                    // Upward motion gives negative deltas, so dragging up by more
                                    // than 40 px goes to the next reel and dragging down goes
                                    // back; deltas of -25 and -20 sum to -45 and trigger next(),
                                    // while any total from -40 to 40 does nothing. The threshold
                                    // is in raw pixels, not dp.
                                    drag < -40f -> next()
                                    drag > 40f -> prev()
                                }
                                drag = 0f
                            },
                            onVerticalDrag = { _, d -> drag += d },
                        )
                    },
            ) {
                // Gradient "video" surface — a stand-in for the decoded video frame.
                Scene(reel.id)

                // caption overlay at bottom
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomStart).fillMaxWidth()
                        .background(
                            Brush.verticalGradient(
                                listOf(Color.Transparent, Color(0x9E14161C)),
                            ),
                        )
                        .padding(start = 20.dp, end = 20.dp, top = 60.dp, bottom = 22.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Subject pill; the top padding of 60dp on the column gives the dark gradient
                    // room to fade in above this text.
                    Text(
                        reel.subject,
                        color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = inter,
                        modifier = Modifier.clip(CircleShape).background(Color(0x9414161C))
                            .padding(horizontal = 11.dp, vertical = 4.dp),
                    )
                    Spacer(Modifier.height(11.dp))
                    Text(reel.title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                        fontFamily = poppins, lineHeight = 26.sp)
                    Text(reel.caption, color = Color.White.copy(alpha = 0.92f), fontSize = 14.sp, fontFamily = inter)
                }

                // thin progress at bottom
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter).padding(bottom = 10.dp)
                        .fillMaxWidth().padding(horizontal = 16.dp).height(4.dp)
                        .clip(CircleShape).background(Color.White.copy(alpha = 0.35f)),
                ) {
                    // The filled part is a fixed 42% of the track width; it does not follow paused
                    // or any playback position.
                    Box(Modifier.fillMaxWidth(0.42f).fillMaxHeight().clip(CircleShape).background(Color.White))
                }

                // center play/pause button
                Box(
                    modifier = Modifier
                        .align(Alignment.Center).size(64.dp)
                        .clip(CircleShape).background(Color.White.copy(alpha = 0.88f))
                        .mjTap { paused = !paused },
                    contentAlignment = Alignment.Center,
                ) {
                    // The paused flag chooses the glyph: the "reels" icon in the reel's accent
                    // while paused, two vertical bars otherwise.
                    if (paused) {
                        MIcon("reels", 28.dp, reel.accent)
                    } else {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                            Box(Modifier.size(6.dp, 22.dp).clip(RoundedCornerShape(2.dp)).background(reel.accent))
                            Box(Modifier.size(6.dp, 22.dp).clip(RoundedCornerShape(2.dp)).background(reel.accent))
                        }
                    }
                }

            }

            Spacer(Modifier.width(26.dp))

            // action rail — 5 actions; "Save to HUB" is its own (HUB-accent) action
            Column(verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // The label stays at the reel's like count whether liked or not; only the icon
                // tint, its filled flag and the label color follow the liked state.
                RailBtn("heart", if (liked) reelsAccent else muted, liked, reel.likes, liked) { liked = !liked }
                // Unlike the heart, the bookmark also swaps its label to "Saved", and it uses the
                // flash color for the icon when active.
                RailBtn("bookmark", if (saved) flash else muted, saved, if (saved) "Saved" else reel.saves, saved) { saved = !saved }
                RailBtn("share", muted, false, "Share", false) { }
                RailBtn("comment", muted, false, reel.comments, false) { }
                // Save to HUB button
                Column(
                    modifier = Modifier.mjTap { },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = Modifier.size(56.dp).clip(RoundedCornerShape(16.dp))
                            .background(Brush.linearGradient(listOf(hubAccent, hubInk))),
                        contentAlignment = Alignment.Center,
                    ) { MIcon("hub", 26.dp, Color.White) }
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Save to HUB", color = hubInk, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = inter,
                        textAlign = TextAlign.Center, modifier = Modifier.widthIn(max = 64.dp),
                    )
                }
            }

            Spacer(Modifier.width(20.dp))

            // up/down chevrons + progress dots + swipe hint on the right
            Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // tap to go to the previous reel
                Box(
                    modifier = Modifier.size(44.dp).clip(CircleShape).background(surfaceWhite).mjTap { prev() },
                    contentAlignment = Alignment.Center,
                ) { MIcon("chevU", 22.dp, muted) }
                // progress dots — current one is accented and taller
                Column(verticalArrangement = Arrangement.spacedBy(7.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // One dot per reel; the current index is drawn 22dp tall in the accent, all
                    // others as 7dp grey circles.
                    reels.indices.forEach { i ->
                        Box(
                            modifier = Modifier
                                .width(7.dp).height(if (i == index) 22.dp else 7.dp)
                                .clip(CircleShape)
                                .background(if (i == index) reelsAccent else Color(0xFFD9D5CE)),
                        )
                    }
                }
                // Goes through next(), so on the last reel this opens the caught-up view.
                Box(
                    modifier = Modifier.size(44.dp).clip(CircleShape).background(surfaceWhite).mjTap { next() },
                    contentAlignment = Alignment.Center,
                ) { MIcon("chevD", 22.dp, muted) }
                Text("Swipe", color = muted, fontSize = 12.sp, fontFamily = inter)
            }
        }
    }
}

// An action-rail button with the label beneath the icon.
@Composable
private fun RailBtn(icon: String, tint: Color, filled: Boolean, label: String, labelOn: Boolean, onClick: () -> Unit) {
    // The whole column, icon and label together, is the tap target.
    Column(
        modifier = Modifier.mjTap(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.size(52.dp).clip(CircleShape).background(surfaceWhite),
            contentAlignment = Alignment.Center,
        ) { MIcon(icon, 24.dp, tint, filled = filled) }
        // labelOn only colors the label; callers pass the same flag as filled.
        Text(label, color = if (labelOn) reelsAccent else muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter)
    }
}

// Hand-drawn gradient scenes standing in for decoded video frames.
@Composable
private fun Scene(reelId: String) {
    // The canvas fills the 348×600dp reel card; a linearGradient brush with no offsets runs from
    // the top-left corner to the bottom-right corner.
    Canvas(modifier = Modifier.fillMaxSize()) {
        // Only "bio" and "phys" have their own scenes; every other id, including "math", falls to
        // the else branch.
        when (reelId) {
            "bio" -> {
                drawRect(Brush.linearGradient(listOf(Color(0xFFE7FAF3), Color(0xFFC7F0E0))))
                // sun
                drawCircle(
                    Color(0xFFFFD43B), radius = 48.dp.toPx(),
                    center = Offset(size.width / 2f, 110.dp.toPx()),
                )
                // leaf
                val path = Path().apply {
                    // The leaf is built from two mirrored cubic curves that share a top point
                    // 250dp above the bottom and a tip 150dp above it; on a 600dp card that spans
                    // y 350dp to 450dp, with control points at 270dp and 400dp, offset 90dp and
                    // 70dp to each side of the center line.
                    moveTo(size.width / 2f, size.height - 250.dp.toPx())
                    cubicTo(
                        size.width / 2f + 90.dp.toPx(), size.height - 330.dp.toPx(),
                        size.width / 2f + 70.dp.toPx(), size.height - 200.dp.toPx(),
                        size.width / 2f, size.height - 150.dp.toPx(),
                    )
                    cubicTo(
                        size.width / 2f - 70.dp.toPx(), size.height - 200.dp.toPx(),
                        size.width / 2f - 90.dp.toPx(), size.height - 330.dp.toPx(),
                        size.width / 2f, size.height - 250.dp.toPx(),
                    )
                    // Closing the path makes it a filled shape for drawPath; the second curve
                    // already ends on the start point.
                    close()
                }
                drawPath(path, color = Color(0xFF20C997))
            }
            "phys" -> {
                drawRect(Brush.linearGradient(listOf(Color(0xFFE9EEFF), Color(0xFFC6D6FF))))
                // The sun sits 70dp in from the right edge and 90dp down, with a 35dp radius.
                drawCircle(Color(0xFFFFD43B), radius = 35.dp.toPx(), center = Offset(size.width - 70.dp.toPx(), 90.dp.toPx()))
                // ground strip
                drawRect(
                    Brush.verticalGradient(listOf(Color(0xFF7FA8FF), Color(0xFF4C6EF5))),
                    topLeft = Offset(0f, size.height - 200.dp.toPx()),
                    size = Size(size.width, 200.dp.toPx()),
                )
            }
            else -> {
                drawRect(Brush.linearGradient(listOf(Color(0xFFF0EAFF), Color(0xFFD9C9FF))))
                // The circle is placed by fractions of the card size; on 348×600dp its center
                // lands at about 243.6dp across and 150dp down.
                drawCircle(Color(0x667950F2), radius = 24.dp.toPx(), center = Offset(size.width * 0.7f, size.height * 0.25f))
            }
        }
    }
    // The π glyph is a Text composable drawn after the Canvas, so it stacks on top of the
    // else-branch background inside the reel card.
    if (reelId == "math") {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("π", color = hubAccent.copy(alpha = 0.85f), fontSize = 150.sp, fontWeight = FontWeight.Bold, fontFamily = poppins)
        }
    }
}
