/*
 * Draws the notes-generation progress screen from a NotesState and the view model's working flow,
 * using the plan only while the status is Generating. It stacks a pulsing mascot, a subtitle of
 * grade, subject, topic and language, an optional read-back chip, and one card per planned page.
 * Below these it shows either a progress track with step and time text and a Cancel link, or a
 * partial-result card once work has stopped with failed pages. User actions go straight to the
 * view model: back, Cancel and Start over call cancelGeneration, and the partial card can also
 * call retryFailedPages or keepPartial. The three text helpers at the end are pure functions of
 * their arguments.
 */
package com.gardetia.munja.ui.notes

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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.notes.NotePage
import com.gardetia.munja.core.notes.NotePlan
import com.gardetia.munja.core.notes.NotesState
import com.gardetia.munja.core.notes.NotesStatus
import com.gardetia.munja.ui.branding.MunjaMascotDisc
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjSquish
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.notes.render.NotePageRenderer
import com.gardetia.munja.ui.notes.render.rememberNotePageRenderer
import com.gardetia.munja.ui.theme.alert
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.brandDisplay
import com.gardetia.munja.ui.theme.canvas
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.clayGradient
import com.gardetia.munja.ui.theme.clayNotesCta
import com.gardetia.munja.ui.theme.clayPressed
import com.gardetia.munja.ui.theme.faint
import com.gardetia.munja.ui.theme.inputFill
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.labelMuted
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.notesAccent
import com.gardetia.munja.ui.theme.notesGradShade
import com.gardetia.munja.ui.theme.notesInk
import com.gardetia.munja.ui.theme.notesTint
import com.gardetia.munja.ui.theme.poppins
import com.gardetia.munja.ui.theme.textInk
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The live generation stage: the breathing owl, one card per planned page
 * that flips in as its page lands, and a track that fills with the work.
 *
 * When the run has finished with some pages missing, the progress part is
 * replaced by a card that offers to retry the missing pages, keep the drawn
 * ones, or start over.
 */
@Composable
fun GeneratingScreen(state: NotesState, vm: NotesViewModel) {
    // Collected as Compose state, so a change in working recomposes the screen and can switch it
    // into or out of the partial layout.
    val working by vm.working.collectAsState()
    // The plan is non-null only in the Generating status, so every later use of plan falls back to
    // state fields in other statuses.
    val plan = (state.status as? NotesStatus.Generating)?.plan
    // Page count for cards and track: the plan's plannedPages when a plan exists, otherwise
    // state.pageCount.
    val total = plan?.plannedPages ?: state.pageCount
    val done = state.pagesDone
    // A finished run with missing pages gets the partial card.
    val partial = !working && state.failedPages.isNotEmpty()
    // Remembered per view model so one lambda instance serves both the system back handler and the
    // Cancel link across recompositions.
    val cancel = remember(vm) { { vm.cancelGeneration() } }
    // While this screen is composed, a system back press cancels generation instead of going to
    // the default back handling.
    BackHandler(onBack = cancel)

    Box(Modifier.fillMaxSize().background(canvas)) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp, vertical = 26.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(6.dp))

            BreathingOwl()

            Spacer(Modifier.height(18.dp))
            Text(
                if (partial) "Almost there..." else "Making your notes...",
                color = brandDisplay,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = baloo,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(7.dp))
            Text(
                askLine(state, plan),
                color = muted,
                fontSize = 15.sp,
                fontFamily = inter,
                textAlign = TextAlign.Center,
            )
            // The read-back chip appears only when readBack is non-null and is capped at 520dp
            // wide.
            state.readBack?.let { readBack ->
                Spacer(Modifier.height(14.dp))
                Text(
                    readBack,
                    Modifier
                        .widthIn(max = 520.dp)
                        .clayChip(notesTint, notesInk, RoundedCornerShape(18.dp))
                        .padding(horizontal = 18.dp, vertical = 11.dp),
                    color = notesInk,
                    fontSize = 13.5.sp,
                    fontFamily = inter,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    lineHeight = 19.sp,
                )
            }

            Spacer(Modifier.height(28.dp))
            // Gets total rather than the page list, so unfilled slots show as shells.
            PageCards(state, plan, total)

            Spacer(Modifier.height(28.dp))
            // In the partial case the whole progress block, Cancel link included, is replaced; the
            // partial card offers its own Start over.
            if (partial) {
                // Only done and the failure count are passed, so the card works out its overall
                // figure from those two and not from total.
                PartialCard(done, state.failedPages.size, vm)
            } else {
                ProgressTrack(done, total)
                Spacer(Modifier.height(16.dp))
                Text(
                    stepLine(state.status, done, total),
                    color = textInk,
                    fontSize = 15.sp,
                    fontFamily = poppins,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(5.dp))
                Text(
                    timeLine(state.status, done, total),
                    color = faint,
                    fontSize = 13.sp,
                    fontFamily = inter,
                )
                Spacer(Modifier.height(22.dp))
                Text(
                    "Cancel",
                    Modifier.mjTap(onClick = cancel).padding(horizontal = 18.dp, vertical = 10.dp),
                    color = muted,
                    fontSize = 14.sp,
                    fontFamily = inter,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * The owl, breathing: a slow scale pulse.
 */
@Composable
private fun BreathingOwl() {
    val transition = rememberInfiniteTransition(label = "breathe")
    // Runs 0 to 1 over 1500ms and then reverses, so one full breath takes 3 seconds.
    val breathe by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1500, easing = LinearEasing), RepeatMode.Reverse),
        label = "breatheValue",
    )
    // Scales between 1.0 and 1.03; reading breathe inside the graphicsLayer block keeps the pulse
    // in the layer phase and does not recompose the mascot.
    Box(Modifier.graphicsLayer { val s = 1f + 0.03f * breathe; scaleX = s; scaleY = s }) {
        MunjaMascotDisc(
            size = 160.dp,
            color = notesTint,
            shadowColor = notesInk,
            elevation = 16.dp,
        )
    }
}

/**
 * One card per planned page. Drawn pages are full colour and flip into
 * place; pages not yet drawn are pressed shells, with a cross when they
 * failed. Every card carries its number below. The row scrolls horizontally.
 */
@Composable
private fun PageCards(state: NotesState, plan: NotePlan?, total: Int) {
    // One renderer is remembered for the row and shared by every card.
    val renderer = rememberNotePageRenderer()
    Row(
        Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // One card for each index below total, so a total of 0 draws no cards.
        for (index in 0 until total) {
            // getOrNull yields null for indexes the pages list has not reached yet, and that null
            // makes the card a shell.
            val page = state.pages.getOrNull(index)
            PageCard(
                index,
                total,
                page,
                plan?.pages?.getOrNull(index)?.title,
                index in state.failedPages,
                renderer,
            )
        }
    }
}

/**
 * Draws one fixed-width slot. An arrived page shows its mini cover and flips in horizontally. A
 * missing page is a pressed shell, with a cross when its index is in failedPages. Below it sits a
 * label with the 1-based number and the planned title when known.
 */
@Composable
private fun PageCard(
    index: Int,
    total: Int,
    page: NotePage?,
    title: String?,
    failed: Boolean,
    renderer: NotePageRenderer,
) {
    // Each card flips in horizontally when its page lands.
    val arrived = page != null
    // Keyed by index; a card already holding its page when first composed starts at 1, so the
    // later animateTo(1f) does nothing and only pages that land while shown flip in.
    val grow = remember(index) { Animatable(if (arrived) 1f else 0f) }
    // Keyed on arrived, so the effect relaunches when the page goes from null to present and
    // animates the scale up over 220ms.
    LaunchedEffect(arrived) {
        if (arrived) grow.animateTo(1f, tween(220, easing = LinearEasing))
    }
    val w = CardWidth
    Column(Modifier.width(w), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier
                .size(w, coverHeightFor(w))
                .graphicsLayer {
                    // Shells ignore the animation and always draw at full width.
                    val s = if (arrived) grow.value else 1f
                    // Keeps the horizontal scale a small positive number even while grow is still
                    // at 0.
                    scaleX = max(0.001f, s)
                },
        ) {
            if (page != null) {
                // The plan title, or an empty one when there is none, is passed to the cover.
                NoteMiniCover(page, total, title.orEmpty(), width = w, renderer = renderer)
            } else {
                Box(
                    Modifier.matchParentSize().clayPressed(inputFill, RoundedCornerShape(10.dp)),
                )
                // The cross is drawn only on shells; an arrived page whose index is in failedPages
                // shows no cross but still gets the alert-coloured label.
                if (failed) {
                    Box(Modifier.matchParentSize(), contentAlignment = Alignment.Center) {
                        MIcon("cross", 18.dp, alert)
                    }
                }
            }
        }
        Spacer(Modifier.height(7.dp))
        // For example, index 2 with title Cells gives "3 Cells", and with no title just "3"; long
        // labels stop at two lines with an ellipsis.
        Text(
            // The number always, the title when the plan has one.
            if (title == null) "${index + 1}" else "${index + 1} $title",
            color = if (failed) alert else labelMuted,
            fontSize = 10.sp,
            fontFamily = inter,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = 13.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * The progress track. It fills with pages drawn out of pages planned.
 */
@Composable
private fun ProgressTrack(done: Int, total: Int) {
    // For example, done 3 of total 8 gives 0.375; a total of 0 or less gives 0, and done above
    // total is clamped to 1.
    val fraction = if (total <= 0) 0f else (done.toFloat() / total).coerceIn(0f, 1f)
    // Starts empty each time the track enters composition, so it first animates up from zero to
    // the current fraction.
    val animated = remember { Animatable(0f) }
    // A new fraction relaunches the effect, which cancels the running animation and moves from the
    // current value over 320ms.
    LaunchedEffect(fraction) { animated.animateTo(fraction, tween(320, easing = LinearEasing)) }
    Box(Modifier.widthIn(max = 480.dp).fillMaxWidth().height(14.dp).clayPressed(inputFill, CircleShape)) {
        Box(
            Modifier
                .matchParentSize()
                .graphicsLayer { scaleX = max(0.001f, animated.value); transformOrigin = TransformOrigin(0f, 0.5f) }
                .clayGradient(notesAccent, notesInk, notesAccent, notesGradShade, CircleShape, 0.dp),
        )
    }
}

/**
 * Shown when a finished run is missing pages: retry the missing ones, keep
 * the drawn ones, or start over.
 */
@Composable
private fun PartialCard(done: Int, failed: Int, model: NotesViewModel) {
    Column(
        Modifier
            .widthIn(max = 520.dp)
            .clayCard(RoundedCornerShape(24.dp), elevation = 16.dp)
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "I got $done of ${done + failed} pages.",
            color = textInk,
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = baloo,
        )
        Spacer(Modifier.height(7.dp))
        Text(
            "The other $failed didn't come through. Keep what's here, or let Munja try them again.",
            color = muted,
            fontSize = 14.sp,
            fontFamily = inter,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp,
        )
        Spacer(Modifier.height(18.dp))
        // The retry lambda is remembered per view model so the squish modifier keeps a stable
        // click handler.
        val retry = remember(model) { { model.retryFailedPages() } }
        Row(
            Modifier
                .mjSquish(onClick = retry)
                .clayNotesCta(RoundedCornerShape(28.dp))
                .padding(horizontal = 26.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MIcon("spark", 18.dp, Color.White)
            Spacer(Modifier.width(9.dp))
            Text(
                "Try the missing $failed again",
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = baloo,
            )
        }
        Spacer(Modifier.height(12.dp))
        // Start over uses the same cancelGeneration call as the Cancel link and back press.
        val startOver = remember(model) { { model.cancelGeneration() } }
        val keep = remember(model) { { model.keepPartial() } }
        Row(
            Modifier,
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.Top,
        ) {
            NotesGhostText("Keep these $done", onClick = keep)
            Text(
                "Start over",
                Modifier.mjTap(onClick = startOver).padding(horizontal = 6.dp, vertical = 4.dp),
                color = muted,
                fontSize = 13.sp,
                fontFamily = inter,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Shared width for each page slot; the slot height comes from coverHeightFor applied to this
 * width.
 */
private val CardWidth = 88.dp

/** The quiet subtitle under "Making your notes...". */
private fun askLine(state: NotesState, plan: NotePlan?): String {
    // When a plan exists its grade is used even if null, with no fallback to state.grade, unlike
    // subject below; grade 7 becomes "Class 7".
    val grade = (if (plan != null) plan.grade else state.grade)?.let { "Class $it" }
    val subject = plan?.subject ?: state.subject
    // Topic priority: plan chapter, then state chapter, then plan topic, then state topic only
    // when it is not blank.
    val topic = plan?.chapter ?: state.chapter ?: plan?.topic ?: state.topic.takeIf { it.isNotBlank() }
    val language = languageLabel(plan?.language ?: state.language)
    // Null parts are dropped and the rest are joined with a spaced middle dot.
    return listOfNotNull(grade, subject, topic, language).joinToString(" \u00b7 ")
}

/** The checkbox line: what is happening right now, in plain words. */
private fun stepLine(status: NotesStatus, done: Int, total: Int): String = when {
    // Branch order matters: Planning wins whatever the counts are.
    status is NotesStatus.Planning -> "Reading the chapter"
    // Singular only for exactly one page, so a total of 1 gives "Planning 1 page" and 4 gives
    // "Planning 4 pages".
    done == 0 -> "Planning $total page${if (total == 1) "" else "s"}"
    // For example, done 2 of 5 gives "Drawing page 3 of 5"; once done reaches total, the layout
    // text is shown.
    done < total -> "Drawing page ${done + 1} of $total"
    else -> "Laying out the pages"
}

/** The rough time line, from a fixed seconds-per-page estimate rounded to fives. */
private fun timeLine(status: NotesStatus, done: Int, total: Int): String {
    // Clamped so done above total never gives a negative estimate.
    val remaining = (total - done).coerceAtLeast(0)
    // While planning, the full total is used without rounding, so 6 pages reads "about 48
    // seconds".
    if (status is NotesStatus.Planning) return "Usually ready in about ${SECONDS_PER_PAGE * total} seconds."
    // For example, 3 pages left gives 24/5 = 4.8, rounded to 5, times 5 = 25 seconds; 1 page left
    // gives 1.6, rounded to 2, which is 10, so "Almost there." appears only when nothing remains.
    val left = (remaining * SECONDS_PER_PAGE / 5f).roundToInt() * 5
    return if (left <= 5) "Almost there." else "About $left seconds left."
}

/**
 * One per-page estimate in seconds feeds both the planning and the remaining-time text.
 */
private const val SECONDS_PER_PAGE = 8
