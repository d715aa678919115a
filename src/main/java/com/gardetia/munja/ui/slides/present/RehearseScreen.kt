package com.gardetia.munja.ui.slides.present

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.slides.Slide
import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.core.slides.SlideReveal
import com.gardetia.munja.core.slides.layout.SlideContext
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjEaseOutBack
import com.gardetia.munja.ui.common.mjSquish
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.slides.export.SlideDocument
import com.gardetia.munja.ui.slides.export.printLessonPlan
import com.gardetia.munja.ui.slides.render.SlideCanvas
import com.gardetia.munja.ui.slides.render.SlidePalette
import com.gardetia.munja.ui.slides.render.SlideSurface
import com.gardetia.munja.ui.slides.render.rememberSlideCanvas
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.clayBar
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.clayPressed
import com.gardetia.munja.ui.theme.faint
import com.gardetia.munja.ui.theme.inputFill
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.labelMuted
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.poppins
import com.gardetia.munja.ui.theme.surfaceWhite
import com.gardetia.munja.ui.theme.textInk
import kotlinx.coroutines.delay

private const val SECONDS_PER_BACK = 8

/**
 * Rehearse: every slide of the deck as a card in a grid, so the teacher can
 * study the backs before the lesson. The Backs/Fronts toggle sets which side
 * every card shows, and tapping a card flips just that one. The bottom bar
 * prints the lesson plan and starts the period — or continues from the saved
 * point, with a quiet "Start from the beginning" beside it. Teacher-facing;
 * nothing here is shown to the class.
 */
@Composable
fun RehearseScreen(
    deck: SlideDeck,
    teacherId: String,
    onStart: (resumeAt: PresentResume?) -> Unit,
    onBack: () -> Unit,
    prefs: PresentPrefs = rememberPresentPrefs(teacherId),
) {
    val context = LocalContext.current
    // Keyed on the deck, so the card list is rebuilt only when a different deck object arrives.
    val slides = remember(deck) { SlideDocument.slidesOf(deck) }
    val canvas = rememberSlideCanvas()
    // Recomputed when the deck's id, language, grade or subject changes.
    val slideContext = remember(deck.id, deck.language, deck.grade, deck.subject) {
        SlideDocument.contextOf(deck)
    }

    // Backs are what you study, Fronts what the class sees — the toggle flips
    // the default, `flipped` overrides per card and resets when the toggle
    // changes. Keyed on the deck so it never carries state between decks.
    var showFronts by rememberSaveable(deck.id) { mutableStateOf(false) }
    // Keyed on showFronts as well as the deck, so changing the toggle throws away every per-card
    // flip and all cards show the same side again.
    var flipped by remember(deck.id, showFronts) { mutableStateOf(setOf<Int>()) }

    // Null until prefs.loadResume returns, so the bar first offers "Start the period" and switches
    // to the continue label once a saved point loads.
    var resume by remember(deck.id) { mutableStateOf<PresentResume?>(null) }
    // Reloads when either the deck or the prefs instance changes, so a different teacher's prefs
    // never leave another resume point on screen.
    LaunchedEffect(deck.id, prefs) { resume = prefs.loadResume(deck.id) }

    // System Back does the same as the top bar's back button.
    BackHandler { onBack() }

    // Message for the toast floated over the screen, above the bottom bar.
    // Null means not showing.
    var toast by remember { mutableStateOf<String?>(null) }

    // The fully qualified name is needed because canvas is already the slide canvas in this scope.
    Box(Modifier.fillMaxSize().background(com.gardetia.munja.ui.theme.canvas)) {
        Column(Modifier.fillMaxSize()) {
            RehearseTopBar(
                deck = deck,
                showFronts = showFronts,
                onBack = onBack,
                onShowFronts = { showFronts = it },
            )

            // ─── Card grid ───
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A fixed per-card reading budget, not a measured time.
                Text(
                    "About ${readingSeconds(slides.size)} seconds to read · Nothing here is shown to the class.",
                    color = muted,
                    fontSize = 12.5.sp,
                    fontFamily = inter,
                    modifier = Modifier.padding(bottom = 14.dp),
                )

                // Hand-rolled grid: 4 columns from 1100dp, 3 from 800dp,
                // otherwise 2. Empty trailing cells keep the last row's cards
                // at the column width.
                BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 24.dp)) {
                    // maxWidth is measured inside the 24dp horizontal padding, so these thresholds
                    // apply to the usable width, not the screen width.
                    val cols = when {
                        maxWidth >= 1100.dp -> 4
                        maxWidth >= 800.dp -> 3
                        else -> 2
                    }
                    val gap = 16.dp
                    // Cards share the row width after the gaps, floored at 120dp, e.g. 852dp
                    // across 3 columns gives (852 - 32) / 3 ≈ 273dp each.
                    val cardW = ((maxWidth - gap * (cols - 1)) / cols).coerceAtLeast(120.dp)
                    Column(verticalArrangement = Arrangement.spacedBy(gap)) {
                        // chunked leaves the last row shorter when the count is not a multiple of
                        // cols; the trailing spacers pad it out.
                        slides.chunked(cols).forEach { row ->
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(gap),
                                verticalAlignment = Alignment.Top,
                            ) {
                                row.forEach { slide ->
                                    val isFront = showFronts != (slide.index in flipped)
                                    RehearseCard(
                                        slide = slide,
                                        cardNumber = slides.indexOfFirst { it.index == slide.index } + 1,
                                        isFront = isFront,
                                        width = cardW,
                                        canvas = canvas,
                                        context = slideContext,
                                        devanagari = slideContext.marathi,
                                        onToggle = {
                                            flipped = if (slide.index in flipped) flipped - slide.index
                                            else flipped + slide.index
                                        },
                                    )
                                }
                                // Phantom cells keep the final row's columns
                                // the same width as the rows above.
                                repeat(cols - row.size) { Spacer(Modifier.width(cardW)) }
                            }
                        }
                    }
                }

                // Breathing room before the card grid meets the bottom bar.
                Spacer(Modifier.height(24.dp))
            }

            // ─── Bottom bar — print + start/continue ───
            RehearseBottomBar(
                resume = resume,
                deck = deck,
                onPrint = {
                    // Only toast when nothing opened at all (a tablet with no
                    // printing service).
                    if (!printLessonPlan(context, deck)) {
                        // Setting a new string replaces a toast that is still showing and restarts
                        // its animation.
                        toast = "No printing service on this tablet."
                    }
                },
                onStartFresh = { onStart(null) },
                onResume = { point -> onStart(point) },
            )
        }

        // Drawn after the Column inside the same Box, so the toast floats above the grid and the
        // bottom bar.
        toast?.let { message ->
            RehearseToast(message = message, onDone = { toast = null }, scope = this)
        }
    }
}

/** Reading-time estimate for the screen: a fixed budget per card, rounded to
 *  the nearest 15 seconds. */
fun readingSeconds(cards: Int): Int {
    // Zero or negative counts read as 0 seconds rather than rounding a non-positive product.
    if (cards <= 0) return 0
    val raw = cards * SECONDS_PER_BACK
    // Adding 7 before the integer divide rounds to the nearest 15, e.g. 5 cards give 40 raw, then
    // 47 / 15 * 15 = 45; a single card gives 8, which rounds up to 15.
    return (raw + 7) / 15 * 15
}

@Composable
private fun RehearseTopBar(
    deck: SlideDeck,
    showFronts: Boolean,
    onBack: () -> Unit,
    onShowFronts: (Boolean) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Tap handling comes before the pressed background, so the whole 44dp circle responds to
        // taps.
        Box(
            Modifier.mjTap(onClick = onBack).clayPressed(inputFill, CircleShape).size(44.dp),
            contentAlignment = Alignment.Center,
        ) { MIcon("chevL", color = muted, size = 17.dp) }
        Spacer(Modifier.width(16.dp))
        // The weight lets the titles take the leftover width, so the toggle on the right keeps its
        // full size.
        Column(Modifier.weight(1f)) {
            // One line each, ending in "…" rather than wrapping.
            Text(
                "Rehearse",
                color = textInk,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = poppins,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                deck.title,
                color = faint,
                fontSize = 12.5.sp,
                fontFamily = inter,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(14.dp))

        // Backs/Fronts segmented toggle — the active side floats white with a
        // faint amber edge.
        Row(
            Modifier.clayPressed(inputFill, CircleShape).padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            SegmentChip("Backs", selected = !showFronts) { onShowFronts(false) }
            SegmentChip("Fronts", selected = showFronts) { onShowFronts(true) }
        }
    }
}

@Composable
private fun SegmentChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label,
        color = if (selected) slidesAmberInk else labelMuted,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = inter,
        modifier = Modifier
            .mjTap(onClick = onClick)
            .then(
                if (selected) {
                    // Only the selected chip gets the raised white treatment; the other keeps a
                    // bare Modifier so it shows through the pressed track.
                    Modifier.clayChip(surfaceWhite, slidesAmber, CircleShape, 6.dp, slidesAmber, 0.3f)
                } else {
                    Modifier
                },
            )
            .padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

@Composable
private fun RehearseBottomBar(
    resume: PresentResume?,
    deck: SlideDeck,
    onPrint: () -> Unit,
    onStartFresh: () -> Unit,
    onResume: (PresentResume) -> Unit,
) {
    // Rounded top corners only; the bar's own shadow is its top edge.
    val barShape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .clayBar(barShape, elevation = 18.dp)
            .height(88.dp)
            .padding(horizontal = 22.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Print button — shown whether or not there is a saved point.
        Row(
            Modifier
                .mjTap(onClick = onPrint)
                .clayPressed(inputFill, CircleShape)
                .padding(horizontal = 18.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            MIcon("print", color = slidesAmberInk, size = 17.dp)
            Spacer(Modifier.width(9.dp))
            Text(
                "Print my lesson plan (A4)",
                color = slidesAmberInk,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = inter,
            )
        }

        // The weighted spacer pushes the start controls to the right end of the bar.
        Spacer(Modifier.weight(1f))

        // Resume mode exposes the fresh-start escape hatch as a quiet text
        // button beside the main CTA.
        if (resume != null) {
            Text(
                "Start from the beginning",
                color = muted,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = inter,
                modifier = Modifier
                    .mjTap(onClick = onStartFresh)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
            Spacer(Modifier.width(12.dp))
        }

        // Start / continue CTA in the shared `claySlidesCta` treatment.
        Row(
            Modifier
                .mjSquish { if (resume != null) onResume(resume) else onStartFresh() }
                .claySlidesCta(CircleShape, 14.dp)
                .padding(horizontal = 26.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            MIcon("eye", color = Color.White, size = 18.dp)
            Spacer(Modifier.width(9.dp))
            Text(
                resume?.label(deck) ?: "Start the period",
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = baloo,
            )
        }
    }
}

/**
 * One slide card in the grid. The front is the real slide via the shared
 * [SlideSurface]; the back shows the teacher's notes. Tapping the card calls
 * [onToggle].
 */
@Composable
private fun RehearseCard(
    slide: Slide,
    cardNumber: Int,
    isFront: Boolean,
    width: Dp,
    canvas: SlideCanvas,
    context: SlideContext,
    devanagari: Boolean,
    onToggle: () -> Unit,
) {
    // Tap handling is on the whole column, so a tap anywhere on either face flips this card.
    Column(Modifier.width(width).mjTap(onClick = onToggle)) {
        if (isFront) {
            // FRONT — a 16:9 card: frame (`clayCard`) + the shared canvas face.
            Box(Modifier.fillMaxWidth().height(width * 0.5625f)) {
                // The frame is drawn as a separate layer under the slide; the slide is clipped to
                // 9dp, one less than the frame's 10dp corners.
                Box(Modifier.matchParentSize().clayCard(RoundedCornerShape(10.dp), elevation = 9.dp))
                SlideSurface(
                    slide = slide,
                    modifier = Modifier.matchParentSize().clip(RoundedCornerShape(9.dp)),
                    reveal = SlideReveal.full,
                    context = context,
                    canvas = canvas,
                )
            }
        } else {
            // BACK — paper (not canvas): amber accent bar on the left, the
            // card meta, then the ASK / DO / WATCH FOR rows (empty rows vanish).
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(BackPaper)
                    .drawBehind {
                        // Drawn behind the content at the left edge and full card height; the 18dp
                        // start padding keeps the text clear of this 4dp bar.
                        drawRect(slidesAmber, size = Size(4.dp.toPx(), size.height))
                    }
                    .padding(start = 18.dp, top = 13.dp, end = 14.dp, bottom = 13.dp),
            ) {
                // The title may take up to two lines before it ends in an ellipsis, so long titles
                // keep the card short.
                Text(
                    "Card $cardNumber · ${slide.minutes} min · ${slide.title}",
                    color = slidesAmberInk,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = poppins,
                    lineHeight = 17.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    SlidePalette.actName(slide.act, devanagari),
                    color = Color(SlidePalette.actInk(slide.act)),
                    fontSize = 9.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = inter,
                )
                Spacer(Modifier.height(10.dp))
                BackRow(icon = "comment", label = "ASK", text = slide.back.ask)
                BackRow(icon = "check", label = "DO", text = slide.back.doLine)
                BackRow(icon = "eye", label = "WATCH FOR", text = slide.back.watchFor)
            }
        }
    }
}

/** One ASK / DO / WATCH FOR row on the card back — the amber glyph chip
 *  beside a dim label + the teacher's line. Blank rows vanish. */
@Composable
private fun BackRow(icon: String, label: String, text: String) {
    // Returning before any layout means a blank line takes no space and leaves no gap, so a back
    // with only one filled field shows one row.
    if (text.isBlank()) return
    Row(
        Modifier.fillMaxWidth().padding(bottom = 9.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier
                .clip(RoundedCornerShape(7.dp))
                .background(slidesAmberTint)
                .size(22.dp),
            contentAlignment = Alignment.Center,
        ) { MIcon(icon, color = slidesAmberInk, size = 12.dp) }
        Spacer(Modifier.width(9.dp))
        Column(Modifier.weight(1f)) {
            Text(
                label,
                color = Color(0xFF6B6560),
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = inter,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text,
                color = Color(0xFF241F1A),
                fontSize = 13.sp,
                fontFamily = inter,
                lineHeight = 18.sp,
            )
        }
    }
}

/**
 * A `clayCard` pill in the bottom-start corner, above the bottom bar:
 *   - in:   translateY 18.dp→0, opacity 0→1  (EaseOutBack, 240ms)
 *   - hold: ~2.5s at rest
 *   - out:  translateY 0→18.dp, opacity 1→0  (linear, 200ms)
 * then [onDone]. A single 0→1→0 [Animatable] drives both the fade and the
 * slide through `graphicsLayer`.
 */
@Composable
private fun RehearseToast(
    scope: BoxScope,
    message: String,
    onDone: () -> Unit,
) {
    // Keyed on message, so a new message starts from hidden instead of continuing the old pill's
    // animation.
    val anim = remember(message) { Animatable(0f) }
    // The steps run in order: show, hold, hide, and only then onDone, which clears the toast and
    // removes this composable.
    LaunchedEffect(message) {
        anim.animateTo(1f, tween(240, easing = mjEaseOutBack))
        // Together with the 240ms in and 200ms out, the pill is on screen about 2.96 seconds in
        // total.
        delay(2_520)
        anim.animateTo(0f, tween(200, easing = LinearEasing))
        onDone()
    }
    // The BoxScope is passed in so the Row can use align against the screen's root Box.
    with(scope) {
    Row(
        Modifier
            .align(Alignment.BottomStart)
            .padding(start = 24.dp, end = 24.dp, bottom = 104.dp)
            .graphicsLayer {
                // Clamped because an ease-out-back curve overshoots past 1; without it alpha would
                // exceed 1 and the pill would rise above its rest position.
                val t = anim.value.coerceIn(0f, 1f)
                alpha = t
                // At t = 0 the pill sits 18dp lower and is fully transparent; at t = 1 it is at
                // rest. One value drives both properties, so they always stay in step.
                translationY = (1f - t) * 18.dp.toPx()
            }
            .clayCard(RoundedCornerShape(22.dp), elevation = 16.dp)
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        MIcon("print", color = slidesAmberInk, size = 17.dp)
        Spacer(Modifier.width(10.dp))
        Text(
            message,
            color = textInk,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = inter,
        )
    }
    }
}

/** Warm white paper behind the card backs. */
private val BackPaper = Color(0xFFFFFBF2)
