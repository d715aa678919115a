/*
 * Shows the in-progress screen while a slide deck is planned and drawn. It reads a SlidesState
 * plus the view model's working flag, and every user action goes back to SlidesViewModel. The deck
 * is taken only from a Generating status. From it the screen counts ready slides and shows per-act
 * time totals, a horizontal strip of mini cards and a progress bar. Once the run has stopped with
 * failed slides left, the progress bar and Cancel give way to a card that offers to retry the
 * failures, keep what was drawn, or start over. Small private helpers build each text line from
 * the status and counts.
 */
package com.gardetia.munja.ui.slides

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text
import com.gardetia.munja.core.slides.Slide
import com.gardetia.munja.core.slides.SlideAct
import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.core.slides.SlideLanguage
import com.gardetia.munja.core.slides.SlidesLimits
import com.gardetia.munja.core.slides.SlidesState
import com.gardetia.munja.core.slides.SlidesStatus
import com.gardetia.munja.core.slides.layout.SlideContext
import com.gardetia.munja.ui.branding.MunjaMascotDisc
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjSquish
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.slides.export.SlideDocument
import com.gardetia.munja.ui.slides.render.SlideCanvas
import com.gardetia.munja.ui.slides.render.rememberSlideCanvas
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.clayGradient
import com.gardetia.munja.ui.theme.clayPressed
import com.gardetia.munja.ui.theme.alert
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.brandDisplay
import com.gardetia.munja.ui.theme.canvas as canvasColor
import com.gardetia.munja.ui.theme.faint
import com.gardetia.munja.ui.theme.inputFill
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.labelMuted
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.poppins
import com.gardetia.munja.ui.theme.surfaceWhite
import com.gardetia.munja.ui.theme.textInk
import kotlin.math.max

/**
 * Fixed width of each preview card; its height comes from slideHeightFor, so every mini slide
 * keeps the same proportions.
 */
private val CardWidth = 158.dp

/**
 * Base time per slide for the remaining-time estimate in timeLine.
 */
private const val SECONDS_PER_SLIDE = 5

@Composable
internal fun SlidesGeneratingScreen(state: SlidesState, vm: SlidesViewModel) {
    val working by vm.working.collectAsState()
    val canvas = rememberSlideCanvas()
    // Any status other than Generating, such as Planning, leaves deck null, so total and done both
    // fall to 0 and the act row, card strip and plan text are not shown.
    val deck = (state.status as? SlidesStatus.Generating)?.deck
    val total = deck?.slides?.size ?: 0
    // done counts slides flagged ready, whatever their position in the list; it drives the
    // progress bar, the step line and the partial card.
    val done = deck?.slides?.count { it.ready } ?: 0
    // Partial: the run has stopped while some slides are still marked failed.
    val partial = !working && state.failedSlides.isNotEmpty()

    // System back cancels the run, the same as the Cancel link and Start over.
    BackHandler { vm.cancelGeneration() }

    Box(Modifier.fillMaxSize().background(canvasColor)) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp, vertical = 26.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(4.dp))

            BreathingOwl()
            Spacer(Modifier.height(16.dp))

            // The title switches to the partial wording as soon as partial becomes true; otherwise
            // it echoes the requested period length.
            Text(if (partial) "Almost there..." else "Planning your ${state.durationMinutes} minutes...",
                color = brandDisplay, fontSize = 32.sp, fontWeight = FontWeight.Bold,
                fontFamily = baloo, textAlign = TextAlign.Center)
            Spacer(Modifier.height(7.dp))
            Text(askLine(state, deck), color = muted, fontSize = 15.sp, fontFamily = inter,
                textAlign = TextAlign.Center)

            if (deck != null) {
                Spacer(Modifier.height(22.dp))
                ActHeaderRow(deck)
                Spacer(Modifier.height(18.dp))
                CardStrip(deck, state.failedSlides, canvas, vm)
                Spacer(Modifier.height(14.dp))
                Text(plannedLine(deck), color = slidesInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    fontFamily = poppins, textAlign = TextAlign.Center)
                deck.planMessage?.let {
                    Spacer(Modifier.height(12.dp))
                    Text(it, color = slidesInk, fontSize = 13.5.sp, fontWeight = FontWeight.Medium,
                        fontFamily = inter, textAlign = TextAlign.Center, lineHeight = 19.sp,
                        modifier = Modifier.widthIn(max = 560.dp)
                            .clayChip(slidesTint, slidesInk, RoundedCornerShape(18.dp))
                            .padding(horizontal = 18.dp, vertical = 11.dp))
                }
            }

            Spacer(Modifier.height(26.dp))
            // In the partial case, the partial card replaces the progress track, the step and time
            // lines and the Cancel link.
            if (partial) PartialCard(done, state.failedSlides.size, vm)
            else {
                ProgressTrack(done, total)
                Spacer(Modifier.height(16.dp))
                Text(stepLine(state.status, deck, done, total), color = textInk, fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold, fontFamily = poppins)
                Spacer(Modifier.height(5.dp))
                Text(timeLine(state.status, done, total), color = faint, fontSize = 13.sp,
                    fontFamily = inter)
                Spacer(Modifier.height(22.dp))
                Text("Cancel", color = muted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    fontFamily = inter,
                    modifier = Modifier.mjTap { vm.cancelGeneration() }
                        .padding(horizontal = 18.dp, vertical = 10.dp))
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

@Composable
private fun BreathingOwl() {
    // The value runs from 0 to 1 over 1500 ms and then back, so one full breath takes 3 seconds.
    val breathe by rememberInfiniteTransition(label = "breathe").animateFloat(
        0f, 1f, infiniteRepeatable(tween(1500, easing = LinearEasing), RepeatMode.Reverse), label = "breatheValue",
    )
    // Scale goes from 1.0 to 1.03, a 3 percent swell; for example, the 140 dp disc grows to about
    // 144 dp at the peak.
    Box(Modifier.graphicsLayer { scaleX = 1f + breathe * 0.03f; scaleY = 1f + breathe * 0.03f }) {
        MunjaMascotDisc(size = 140.dp, color = slidesTint,
            shadowColor = slidesInk, elevation = 16.dp)
    }
}

@Composable
private fun ActHeaderRow(deck: SlideDeck) {
    // Minutes per act, in act order; acts without time are skipped.
    val byAct = remember(deck) { deck.secondsByAct() }
    Row(Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // Walking SlideAct.entries rather than the map keeps the header in enum order, whatever
        // the map's order.
        SlideAct.entries.forEach { act ->
            val seconds = byAct[act] ?: return@forEach
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(10.dp).clip(CircleShape).background(actInk(act)))
                Spacer(Modifier.width(8.dp))
                Text("${act.display(deck.language)} ${SlidesLimits.toMinutes(seconds)}",
                    color = textInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    fontFamily = poppins, maxLines = 1)
            }
        }
    }
}

@Composable
private fun CardStrip(deck: SlideDeck, failed: List<Int>, canvas: SlideCanvas, model: SlidesViewModel) {
    // The layout context is built once per deck and shared by every mini card rather than rebuilt
    // per slide.
    val context = remember(deck) { SlideDocument.contextOf(deck) }
    Row(
        Modifier
            .horizontalScroll(rememberScrollState())
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Cards are shown by slide index, so the strip order stays stable whatever order the
        // slides sit in the list.
        deck.slides.sortedBy { it.index }.forEach { slide ->
            GeneratingCard(slide, deck.language, slide.index in failed, canvas, context) {
                model.retrySlide(slide.index)
            }
        }
    }
}

@Composable
private fun GeneratingCard(
    slide: Slide, language: SlideLanguage, failed: Boolean, canvas: SlideCanvas,
    context: SlideContext, onRetry: () -> Unit
) {
    // The card flips in once its block has landed.
    val done = slide.block != null
    // Keyed on slide index and seeded at 1 when the block is already present, so cards that were
    // done at first composition appear flat without animating; all others start at 0.
    val flip = remember(slide.index) { Animatable(if (done) 1f else 0f) }
    // Reruns when done changes; once done is true, the scale animates from its current value to 1
    // in 220 ms.
    LaunchedEffect(done) {
        if (done) flip.animateTo(1f, tween(220, easing = LinearEasing))
    }

    Column(Modifier.width(CardWidth), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(CardWidth, slideHeightFor(CardWidth)).graphicsLayer {
            // Unfinished cards render at full width. Once done, the width follows flip, so a card
            // seeded at 0 snaps to almost nothing and widens back, which reads as a flip. The
            // 0.001 floor keeps the scale above zero.
            scaleX = max(0.001f, if (done) flip.value else 1f)
        }) {
            SlideMini(slide, slide.title, CardWidth, canvas, context = context)
            // A 4 dp strip on the left edge, tinted by the slide's act, ties each card to the act
            // header colours.
            Box(Modifier.align(Alignment.CenterStart).width(4.dp).fillMaxHeight().clip(
                RoundedCornerShape(topStart = 9.dp, bottomStart = 9.dp)
            ).background(actInk(slide.act)))
            // Failed slides get a Try again chip over the preview that retries only this slide.
            if (failed) {
                Box(Modifier.align(Alignment.Center)) {
                    Row(
                        Modifier
                            .mjTap(onClick = onRetry)
                            .clayChip(surfaceWhite, slidesAccent, CircleShape, 8.dp)
                            .padding(horizontal = 13.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        MIcon("undo", 14.dp, slidesInk)
                        Spacer(Modifier.width(7.dp))
                        Text("Try again", color = slidesInk, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = inter)
                    }
                }
            }
        }
        Spacer(Modifier.height(7.dp))
        // The index is zero-based, so slide 0 is labelled 1; failed slides use the alert colour.
        Text("${slide.index + 1}  ${slide.title}", color = if (failed) alert else labelMuted,
            fontSize = 10.sp, fontWeight = FontWeight.Medium, fontFamily = inter,
            textAlign = TextAlign.Center, lineHeight = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(5.dp))
        Text(minutesLabel(slide.minutes, language), color = slidesInk, fontSize = 10.sp, fontWeight = FontWeight.SemiBold,
            fontFamily = inter,
            modifier = Modifier.clayChip(slidesTint, slidesInk, CircleShape).padding(horizontal = 9.dp, vertical = 3.dp))
    }
}

@Composable
private fun ProgressTrack(done: Int, total: Int) {
    // Guarded against division by zero: a total of 0 gives 0. For example, 3 of 8 ready gives
    // 0.375, and the clamp holds the value at 1 if done ever exceeds total.
    val fraction = if (total <= 0) 0f else (done.toFloat() / total).coerceIn(0f, 1f)
    // Remembered without a key, so the bar animates from its last value to each new fraction
    // instead of restarting from 0.
    val animated = remember { Animatable(0f) }
    LaunchedEffect(fraction) { animated.animateTo(fraction, tween(320, easing = LinearEasing)) }
    Box(
        Modifier
            .widthIn(max = 480.dp)
            .fillMaxWidth().height(14.dp)
            .clayPressed(inputFill, CircleShape)
    ) {
        // The fill grows from the left edge.
        Box(Modifier.matchParentSize().graphicsLayer {
            // Same 0.001 floor as the card flip, so an empty bar stays a sliver rather than
            // reaching zero scale.
            scaleX = max(0.001f, animated.value)
            transformOrigin = TransformOrigin(0f, 0.5f)
        }.clayGradient(slidesAccent, slidesInk, slidesAccent, slidesGradShade, CircleShape, 0.dp))
    }
}

@Composable
private fun PartialCard(drawn: Int, missing: Int, model: SlidesViewModel) {
    Column(
        Modifier
            .widthIn(max = 520.dp)
            .clayCard(shape = RoundedCornerShape(24.dp), elevation = 16.dp)
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("I drew $drawn of ${drawn + missing} cards.", color = textInk, fontSize = 21.sp,
            fontWeight = FontWeight.Bold, fontFamily = baloo)
        Spacer(Modifier.height(7.dp))
        Text(
            "The other $missing didn't come through. The plan still holds their minutes, so the period ends at the bell either way.",
            color = muted, fontSize = 14.sp, fontFamily = inter, textAlign = TextAlign.Center, lineHeight = 20.sp
        )
        Spacer(Modifier.height(18.dp))
        // The main action asks the model to retry every failed slide at once.
        Row(
            Modifier
                .mjSquish { model.retryFailedSlides() }
                .claySlidesCta(RoundedCornerShape(28.dp))
                .padding(horizontal = 26.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            MIcon("spark", 18.dp, Color.White)
            Spacer(Modifier.width(9.dp))
            Text("Draw the missing $missing again", color = Color.White, fontSize = 17.sp,
                fontWeight = FontWeight.Bold, fontFamily = baloo)
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            // Keeping the partial deck and starting over are the two ways out without retrying;
            // Start over cancels generation, as Back does.
            SlidesGhostText("Take me to the board") { model.keepPartial() }
            Text("Start over", color = muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                fontFamily = inter,
                modifier = Modifier.mjTap { model.cancelGeneration() }.padding(horizontal = 6.dp, vertical = 4.dp))
        }
    }
}

/**
 * Builds the subtitle from the deck when there is one and from the request state otherwise,
 * joining the parts with middle dots and dropping null ones.
 */
private fun askLine(state: SlidesState, deck: SlideDeck?): String {
    // grade comes from the deck whenever a deck exists, even if the deck's grade is null;
    // state.grade applies only when there is no deck.
    val grade = if (deck != null) deck.grade else state.grade
    val subject = deck?.subject ?: state.subject
    // Topic priority is deck chapter, then request chapter, then deck topic, then request topic if
    // not blank. For example, with no chapters and a deck topic of Light, the result is Light.
    val topic = deck?.chapter ?: state.chapter ?: deck?.topic ?: state.topic.takeIf { it.isNotBlank() }
    val language = deck?.language ?: state.language
    return listOfNotNull(grade?.let { "Class $it" }, subject, topic, languageLabel(language)).joinToString(" · ")
}

private fun plannedLine(deck: SlideDeck): String =
    "${deck.plannedMinutes} minutes planned · ${deck.spareMinutes} minutes spare · settling time included."

/**
 * Branches are checked in order, and Planning wins regardless of counts. Then done 0 gives Writing
 * 1 card or Writing 5 cards, done 2 of 5 gives Drawing card 3 of 5, and all done gives the layout
 * line, using the deck title when there is one.
 */
private fun stepLine(status: SlidesStatus, deck: SlideDeck?, done: Int, total: Int): String = when {
    status is SlidesStatus.Planning -> "Shaping the period"
    done == 0 -> "Writing $total card${if (total == 1) "" else "s"}"
    done < total -> "Drawing card ${done + 1} of $total"
    else -> deck?.let { "Laying out ${it.title}" } ?: "Laying out the period"
}

/**
 * Planning gets a fixed message because there is nothing to count yet.
 */
private fun timeLine(status: SlidesStatus, done: Int, total: Int): String {
    if (status is SlidesStatus.Planning) return "The plan comes first - you'll read it before the slides."
    // Rough estimate of the seconds still to go.
    val secondsLeft = (total - done).coerceAtLeast(0) * SECONDS_PER_SLIDE / 3
    return if (secondsLeft <= 5) "Almost there." else "About $secondsLeft seconds left."
}
