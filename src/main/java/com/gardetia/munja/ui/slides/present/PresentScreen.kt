/*
 * Holds the presenter view's tap-zone fractions, timings, colours and sizes, an amber clay
 * modifier for the slideshow button, and PresentFlow, which switches between the live presentation
 * and the after screen. PresentFlow keeps a report state keyed on the deck id. PresentScreen's
 * landing callback fills it, and from then on AfterScreen is shown. Its save action turns the deck
 * and report into per-slide seconds for onSaveTimings.
 */
package com.gardetia.munja.ui.slides.present

import android.view.WindowManager
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.gardetia.munja.core.slides.Slide
import com.gardetia.munja.core.slides.SlideBlock
import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.core.slides.SlideReveal
import com.gardetia.munja.core.slides.layout.LaidOutSlide
import com.gardetia.munja.core.slides.layout.SlideContext
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjSquish
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.slides.export.SlideDocument
import com.gardetia.munja.ui.slides.render.SlideCanvas
import com.gardetia.munja.ui.slides.render.SlidePalette
import com.gardetia.munja.ui.slides.render.SlideSurface
import com.gardetia.munja.ui.slides.render.rememberSlideCanvas
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.clayGradient
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.poppins
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Tap zones and chrome / peek / strip timings for the presenter view.
internal const val BACK_ZONE = 1f / 3f
/**
 * With the CENTRE_Y pair this bounds a centre box as fractions of the screen: 0.61 - 0.39 = 0.22
 * of the width by 0.7 - 0.3 = 0.4 of the height.
 */
internal const val CENTRE_X_FROM = 0.39f
internal const val CENTRE_X_TO = 0.61f
internal const val CENTRE_Y_FROM = 0.3f
internal const val CENTRE_Y_TO = 0.7f
internal const val CHROME_AWAKE_MS = 2600L
internal const val CHROME_RESTING = 0.16f
/**
 * The peek show window is ten times this hold: 6000 / 600.
 */
internal const val PEEK_HOLD_MS = 600L
private const val PEEK_SHOW_MS = 6000L
internal const val STRIP_AUTO_HIDE_MS = 6000L

/** Amber CTA colour and the ink drawn on it. */
val slidesAmber = Color(0xFFF08C00)
/**
 * Passed as the second colour of the clay gradient in claySlidesCta.
 */
val slidesAmberInk = Color(0xFFB36200)

val slidesAmberTint = Color(0xFFFFF0DC)
/**
 * Passed to the clay gradient after a second slidesAmber.
 */
val slidesAmberShade = Color(0xFF8A4A00)

private val FilmstripWidth = 118.dp

val PresentBand = Color(0xFFF5EFE3)
val PresentBandInk = Color(0xFF9A9384)
val PresentRule = Color(0xFFE4DCCB)
val PresentMark = Color(0xFFE07C00)
val PresentPaper = Color(0xFFFFFDF7)
val PresentInk = Color(0xFF241F1A)
val PresentQuiet = Color(0xFF6B6560)
/**
 * Uses the same base colour as PresentInk, at 45% alpha.
 */
val PresentScrim = Color(0xFF241F1A).copy(alpha = 0.45f)

internal val BandHeight = 40.dp
private val HairlineHeight = 4.dp

/** Amber clay gradient used for the slideshow call-to-action. */
fun Modifier.claySlidesCta(
    shape: Shape = CircleShape,
    elevation: Dp = 14.dp,
): Modifier = clayGradient(
    slidesAmber,
    slidesAmberInk,
    slidesAmber,
    slidesAmberShade,
    shape,
    elevation,
    0.55f,
)

/** Presents the deck; once it reports having landed, shows [AfterScreen], which offers to
 * save the slide timings and closes via [onClose]. */
@Composable
fun PresentFlow(
    deck: SlideDeck,
    teacherId: String,
    onClose: () -> Unit,
    startSlide: Int? = null,
    resume: PresentResume? = null,
    prefs: PresentPrefs = rememberPresentPrefs(teacherId),
    onSetAsideChange: (slide: Int, setAside: Boolean) -> Unit = { _, _ -> },
    onSaveTimings: suspend (secondsBySlide: List<Int>) -> Boolean = { false },
) {
    // Set once the presentation has landed; starts over when a different deck is shown.
    val report = remember(deck.id) { mutableStateOf<AfterReport?>(null) }
    // let returns Unit, which is non-null, so PresentScreen is composed only while no report is
    // set.
    report.value?.let { result ->
        AfterScreen(
            result,
            { onSaveTimings(AfterTheBell.timings(deck, result)) },
            onClose,
        )
    } ?: PresentScreen(
        deck,
        { report.value = it },
        prefs,
        startSlide,
        resume,
        onSetAsideChange,
    )
}

/*
 * Runs a slide deck as a full-screen presentation inside a dialog. A `PresentRun` value is kept
 * per deck id and is never changed in place: the clock loop, the jump strip and the end-of-period
 * actions each swap it for the result of `tick`, `jumpTo`, `trimAnswered` or `finish`. Local flags
 * decide whether the pause pill, jump strip and pause sheet are shown, and a back press closes the
 * pause sheet first, then the strip, and otherwise opens the pause sheet. When the run finishes,
 * `PeriodEnd` builds the report, the resume marker is saved or cleared, and `onEnded` receives the
 * report.
 */
/**
 * Present mode: the deck shown full screen in a dialog, with the [PauseSheet]
 * and [JumpStrip] drawers appearing over it.
 */
@Composable
fun PresentScreen(
   deck: SlideDeck,
   /** Called with the report once the run has finished. */
   onEnded: (AfterReport) -> Unit,
   prefs: PresentPrefs,
   /** Passed on to [PresentRun.of] when there is no [resume]. */
   startSlide: Int? = null,
   /** A saved run to carry on from; when null a new run starts. */
   resume: PresentResume? = null,
   /** Called from the jump strip with a slide index and whether it was set aside as answered. */
   onSetAside: (slide: Int, setAside: Boolean) -> Unit = { _, _ -> },
) {
   val scope = rememberCoroutineScope()
   // Keyed on `deck.id`, so a new run starts only when the deck id changes; `resume` and
   // `startSlide` are read only when the run is first created for that id.
   val runState = remember(deck.id) {
      mutableStateOf(
         if (resume != null) PresentRun.carryingOn(deck, resume)
         else PresentRun.of(deck, startSlide)
      )
   }
   var state by runState
   // keep the run on the slides of the current deck
   LaunchedEffect(deck) { state = state.withDeck(deck) }

   val hidePaceState = remember { mutableStateOf(false) }
   var hidePace by hidePaceState
   // Starts false until the pref loads, and the effect reruns whenever a different `prefs`
   // instance is passed in.
   LaunchedEffect(prefs) {
      hidePace = prefs.hidePaceBand()
   }
   val end = remember(deck.id) { PeriodEnd() }
   // whether the ended run is saved to be resumed later
   var carryOn by remember(deck.id) { mutableStateOf(false) }
   // This also runs on first composition; when `onRun` yields null the effect returns without
   // touching the saved resume or calling `onEnded`.
   LaunchedEffect(state.finished) {
      val report = end.onRun(deck, state) ?: return@LaunchedEffect
      // The marker is stamped with wall-clock milliseconds. `carryOn` was written by `endPeriod`
      // before `finish`, so its value is current here.
      if (carryOn) prefs.saveResume(state.marker(System.currentTimeMillis()))
      else prefs.clearResume()
      onEnded(report)
   }

   // the jump strip
   val stripOpenState = remember { mutableStateOf(false) }
   var stripOpen by stripOpenState
   val stripTrimState = remember { mutableStateOf(false) }
   var stripTrim by stripTrimState
   val stripWakeState = remember { mutableStateOf(0) }
   var stripWake by stripWakeState
   // the pause sheet
   val pauseOpenState = remember { mutableStateOf(false) }
   var pauseOpen by pauseOpenState
   val peekAtState = remember { mutableStateOf(0) }
   val peekAt by peekAtState
   // every chrome touch re-arms the chrome
   val chromeWakeState = remember { mutableStateOf(0) }
   var chromeWake by chromeWakeState
   // activity timer start, reset on every slide change
   val currentIndex = state.currentIndex
   // Keyed on the slide index, so it goes back to null on every slide change.
   val timerStartedState = remember(currentIndex) { mutableStateOf<Int?>(null) }
   val timerStarted by timerStartedState
   // the clock: ticks the run forward by the whole seconds elapsed since the last tick
   LaunchedEffect(Unit) {
      var prev = System.currentTimeMillis()
      while (true) {
         delay(250)
         val now = System.currentTimeMillis()
         // Whole seconds only. For example, with prev at 0 and now at 2600, secs is 2 and prev
         // moves to 2000, so the leftover 600 ms counts toward the next tick instead of being
         // lost.
         val secs = ((now - prev) / 1000).toInt()
         if (secs > 0) {
            prev += secs * 1000L
            state = state.tick(secs)
         }
      }
   }

   // Answers a pending trim offer, and bumping `chromeWake` restarts the pause pill's alpha
   // animation whenever the strip closes.
   fun closeStrip() = closeStrip(stripTrimState, runState, stripOpenState, chromeWakeState)

   // ends the period; carry decides whether the run is saved to be resumed
   fun endPeriod(carry: Boolean) {
      // This must be set before `finish`, because the `state.finished` effect reads `carryOn` to
      // choose between saving and clearing the resume.
      carryOn = carry
      state = state.finish()
   }

   // Tapping outside is ignored, so only a back press reaches `onDismissRequest`, and the dialog
   // spans the full screen width.
   Dialog(
      onDismissRequest = {
         // close the pause sheet, then the strip, otherwise open the pause sheet
         when {
            pauseOpen -> pauseOpen = false
            stripOpen -> closeStrip()
            else -> pauseOpen = true
         }
      },
      properties = DialogProperties(
         dismissOnClickOutside = false,
         usePlatformDefaultWidth = false,
      ),
   ) {
      KeepScreenOn()
      val canvas = rememberSlideCanvas()
      // The context is rebuilt only when the deck id, language, grade or subject changes.
      val context = remember(deck.id, deck.language, deck.grade, deck.subject) { SlideDocument.contextOf(deck) }
      val current = state.current
      // Layout is recomputed only when the slide, context or canvas changes, and is null when
      // there is no current slide.
      val laidOut = remember(current, context, canvas) { current?.let { canvas.layout(it, context) } }
      val card = current?.block as? SlideBlock.ActivityCard

      // seconds left on the running activity timer; null until started, never below zero
      val timerValue = timerStarted?.let { ((card?.timerSeconds ?: 0) - (state.slideElapsedSeconds - it)).coerceAtLeast(0) }

      // alpha of the pause pill
      val chromeAlpha = remember { Animatable(1f) }
      // wake the chrome on entry and on every touch
      LaunchedEffect(chromeWake) {
         // Each increment of `chromeWake` restarts this effect, which cancels any running
         // animation, brings the pill back to full opacity and dims it again a little later.
         dimChrome(chromeAlpha)
      }

      // Children are drawn in order, so the peek plate, strip and pause sheet sit above the slide
      // and the pause pill.
      Box(modifier = Modifier.fillMaxSize().background(PresentBand)) {
         BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            PresentScreenBoxContent(
               current, laidOut, context, timerValue, canvas, deck, runState, card, timerStartedState,
               hidePaceState, stripOpenState, pauseOpenState, peekAtState, chromeWakeState,
               stripTrimState, stripWakeState,
            )
         }
         // the always-visible way to pause, top-trailing
         Box(modifier = Modifier.align(Alignment.TopEnd).padding(top = 48.dp, end = 14.dp).graphicsLayer { alpha = chromeAlpha.value }.mjTap { chromeWake += 1; pauseOpen = true }.clip(CircleShape).background(PresentPaper).size(44.dp), contentAlignment = Alignment.Center) { MIcon("cross", 17.dp, PresentQuiet) }
         // The peek plate is shown only while `peekAt` is positive.
         if (peekAt > 0) {
            PeekPlate(peekAt, current)
         }
         if (stripOpen) {
            // close the strip once it sits untouched
            LaunchedEffect(stripWake) {
               delay(8_000)
               closeStrip()
            }
            JumpStrip(
               state,
               deck,
               stripTrim,
               hidePace,
               { stripWake += 1 },
               { to ->
                  state = state.jumpTo(to)
                  // Jumping to a slide closes the strip at once.
                  closeStrip()
               },
               { i ->
                  stripWake += 1
                  onSetAside(i, false)
               },
               { i ->
                  state = state.trimAnswered()
                  stripTrim = false
                  stripOpen = false
                  onSetAside(i, true)
               },
               { closeStrip() },
               {
                  // The flag flips locally at once, and the pref is written in a coroutine tied to
                  // this screen's composition.
                  val on = !hidePace
                  hidePace = on
                  stripWake += 1
                  scope.launch { prefs.setHidePaceBand(on) }
               },
               { closeStrip() },
               {
                  // Ending from the strip does not carry on, so the finish effect clears any saved
                  // resume.
                  stripOpen = false
                  stripTrim = false
                  endPeriod(false)
               },
            )
         }
         if (pauseOpen) {
            PauseSheet(
               {
                  // Resuming closes the sheet and re-arms the chrome.
                  pauseOpen = false
                  chromeWake += 1
               },
               {
                  // Ending from the pause sheet carries on, so a resume marker is saved for later.
                  pauseOpen = false
                  endPeriod(true)
               },
            )
         }
      }
   }
}

/**
 * The slide itself, drawn on the stage.
 */
@Composable
private fun CanvasContent(
   current: Slide?,
   slide: LaidOutSlide?,
   context: SlideContext,
   remainingSeconds: Int?,
   canvas: SlideCanvas,
   card: SlideBlock.ActivityCard?,
) {
   // Nothing is drawn while there is no current slide or its layout is missing, leaving only the
   // band background.
   if (current != null && slide != null) {
      SlideSurface(slide = current, canvas = canvas, modifier = Modifier.fillMaxSize(), laidOutSlide = slide)
   }
}

/*
 * Keeps present-mode state in separate MutableState holders and reads or writes them only through
 * small accessor functions. openStrip and closeStrip run the strip shown between slides: opening
 * records whether the current run offers a trim, and closing answers that trim on the run and
 * wakes the chrome. endPeriod sets the ended flag and finishes the run.
 * KeepScreenOn holds the screen awake while the view sits in a dialog window. TopBand draws the
 * header band, with a dot tinted by the current slide's act.
 */
// Present mode: the Compose layer of the slide player.

/**
 * Every accessor below goes straight through .value with no checks or clamping, and a write
 * recomposes any composable that read the same holder.
 */
private fun readRun(state: MutableState<PresentRun>): PresentRun = state.value

internal fun writeRun(state: MutableState<PresentRun>, value: PresentRun) {
    state.value = value
}

internal fun readPresenting(state: MutableState<Boolean>): Boolean = state.value
internal fun writePresenting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readEnded(state: MutableState<Boolean>): Boolean = state.value
private fun writeEnded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readStripVisible(state: MutableState<Boolean>): Boolean = state.value
private fun writeStripVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTrimPending(state: MutableState<Boolean>): Boolean = state.value
private fun writeTrimPending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStripTick(state: MutableState<Int>): Int = state.value
private fun writeStripTick(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun readPaused(state: MutableState<Boolean>): Boolean = state.value
private fun writePaused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readPeriod(state: MutableState<Int>): Int = state.value
internal fun writePeriod(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun readSlideIndex(state: MutableState<Int>): Int = state.value
internal fun writeSlideIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun readPendingSlide(state: MutableState<Int?>): Int? = state.value

// ---- strip ----

/**
 * Open the strip. The trim prompt is pending whenever the run currently
 * offers a trim.
 */
internal fun openStrip(
    run: MutableState<PresentRun>,
    trimPending: MutableState<Boolean>,
    stripVisible: MutableState<Boolean>,
    stripTick: MutableState<Int>,
) {
    // The trim flag is copied from the run when the strip opens, so a later change to offersTrim
    // while the strip is showing is not seen until the next open.
    writeTrimPending(trimPending, readRun(run).offersTrim)
    writeStripVisible(stripVisible, true)
    // The tick rises on every open, even when the strip is already visible, so each opening gets a
    // fresh value; for example, 3 becomes 4.
    writeStripTick(stripTick, readStripTick(stripTick) + 1)
}

/** Close the strip, answering a pending trim prompt first. */
internal fun closeStrip(
    trimPending: MutableState<Boolean>,
    run: MutableState<PresentRun>,
    stripVisible: MutableState<Boolean>,
    chromeWake: MutableState<Int>,
) {
    // The run is given the trim answer only while a prompt is pending, and this happens before the
    // strip hides, so a later close without a new open does not answer twice.
    if (readTrimPending(trimPending)) {
        writeRun(run, readRun(run).trimAnswered())
        writeTrimPending(trimPending, false)
    }
    writeStripVisible(stripVisible, false)
    // Every close wakes the chrome, even when no trim was pending.
    writeStripTick(chromeWake, readStripTick(chromeWake) + 1)
}

private fun endPeriod(
    ended: MutableState<Boolean>,
    run: MutableState<PresentRun>,
    finished: Boolean,
) {
    // The ended flag takes whatever finished holds, but the run is finished in either case.
    writeEnded(ended, finished)
    writeRun(run, readRun(run).finish())
}

@Composable
private fun KeepScreenOn() {
    val view = LocalView.current
    DisposableEffect(view) {
        // A window is found only when the view's parent is a DialogWindowProvider; otherwise
        // window is null, and neither the flag nor its clearing happens.
        val parent = view.parent
        val window = (parent as? DialogWindowProvider)?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The flag is cleared when the effect leaves composition or when the view key changes and
        // the effect restarts.
        onDispose {
            if (window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }
}

/**
 * Makes the element clickable without any indication, running [onTap].
 */
private fun Modifier.swallowTaps(onTap: () -> Unit = {}): Modifier = composed {
    // remember keeps one interaction source across recompositions, and indication null removes any
    // ripple or highlight on tap.
    val interaction = remember { MutableInteractionSource() }
    this.clickable(interactionSource = interaction, indication = null, onClick = onTap)
}

// ---- chrome ----

@Composable
internal fun TopBand(scope: BoxScope, deck: SlideDeck, slide: Slide?) {
    // The BoxScope is passed in so that align can be called through with(scope) from outside the
    // Box's own lambda.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = with(scope) { Modifier.align(Alignment.TopStart) }
            .fillMaxWidth()
            .height(BandHeight)
            .background(PresentBand)
            .padding(horizontal = 18.dp),
    ) {
        // dot takes the current slide's act color
        val accent = slide?.act?.let { Color(SlidePalette.actInk(it)) } ?: PresentRule
        Box(
            modifier = Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(accent),
        )
        Spacer(modifier = Modifier.width(10.dp))
        // The title and grade share one line and are cut with an ellipsis when they don't fit.
        Text(
            text = "${deck.title} · Class ${deck.grade}",
            color = PresentBandInk,
            fontFamily = inter,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/*
 * Draws a thin progress track whose accent bar grows from the left edge to an animated fraction,
 * restarting from zero whenever the slide index changes.
 */
/**
 * Pace hairline: a thin line that fills [fill] (0..1) of its width.
 * When [currentIndex] changes it snaps to 0 first, then animates linearly to [fill] over 900ms.
 */
@Composable
private fun PaceHairline(fill: Float, currentIndex: Int, modifier: Modifier) {
    val progress = remember { Animatable(0f) }
    // Starts equal to the first index, so the first composition animates up from 0 without an
    // extra snap.
    var lastIndex by remember { mutableStateOf(currentIndex) }
    LaunchedEffect(currentIndex, fill) {
        // If only fill changes, the bar animates from its current width, e.g. 0.4 to 0.7; a new
        // index snaps to 0 first.
        if (currentIndex != lastIndex) {
            lastIndex = currentIndex
            progress.snapTo(0f)
        }
        // Clamped, so a fill of 1.3 animates to 1; restarting the effect cancels any animation
        // still running.
        progress.animateTo(fill.coerceIn(0f, 1f), tween(durationMillis = 900, easing = LinearEasing))
    }
    Box(modifier = modifier.fillMaxWidth().height(HairlineHeight).background(PresentRule)) {
        // Scaling around an origin of x = 0 keeps the bar anchored left; at progress 0 it is drawn
        // at 0.001 width instead of zero.
        Box(
            modifier = Modifier
                .matchParentSize()
                .graphicsLayer { scaleX = progress.value.coerceAtLeast(0.001f); transformOrigin = TransformOrigin(0f, 0.5f) }
                .background(PresentMark),
        )
    }
}

/*
 * Draws a slide's cue as a brief flash plate at the bottom of a presenting Box, raised above the
 * bottom band. Its animation state is keyed to peekKey, so every new peekKey replays the
 * rise, hold and fall. The slide's act selects the plate and bar colours through SlidePalette. One
 * Animatable drives both fade and slide-up, and a flag removes the plate after the fall ends.
 */
/**
 * Peek plate — shows the slide's cue in a tinted plate above the bottom band.
 * Invisible when the cue is null or blank. Tint and accent bar follow the
 * slide's act, falling back to amber.
 */
@Composable
private fun BoxScope.PeekPlate(peekKey: Int, slide: Slide?) {
    // A null slide, a null cue and a whitespace-only cue all become empty here. The function then
    // returns before creating any animation state.
    val cue = slide?.cue?.trim().orEmpty()
    if (cue.isEmpty()) return
    // Per-peek flash: rises in, holds 6s, falls out, then the plate is gone
    // until peekKey changes.
    val rise = remember(peekKey) { Animatable(0f) }
    // Because this is keyed to peekKey, it resets to false on a new peek. That lets a fresh flash
    // appear even after the previous one has finished.
    val gone = remember(peekKey) { mutableStateOf(false) }
    // A change of peekKey cancels this coroutine mid-sequence and starts a new one against the newly
    // remembered Animatable.
    LaunchedEffect(peekKey) {
        rise.animateTo(1f, tween(220, easing = LinearEasing))
        delay(PEEK_SHOW_MS)
        rise.animateTo(0f, tween(220, easing = LinearEasing))
        gone.value = true
    }
    if (gone.value) return

    val act = slide?.act
    // Tint and ink are chosen together from the same act, so the plate and its accent bar always
    // come from one palette entry.
    val tint = if (act != null) Color(SlidePalette.actTint(act)) else slidesAmberTint
    val ink = if (act != null) Color(SlidePalette.actInk(act)) else slidesAmberInk
    Row(
        Modifier
            .align(Alignment.BottomStart)
            .padding(start = 18.dp, end = 18.dp, bottom = BandHeight + 12.dp)
            .graphicsLayer {
                alpha = rise.value.coerceIn(0f, 1f)
                // The plate rises into place as the animation runs. At rise 0.5 it is half
                // transparent and 10dp below its final spot; at 1 it is opaque with no offset.
                translationY = (20.dp.toPx()) * (1f - rise.value.coerceIn(0f, 1f))
            }
            .clip(RoundedCornerShape(18.dp))
            .background(tint)
            .padding(horizontal = 22.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This is the accent bar, drawn 4dp wide in the act's ink colour.
        Box(
            Modifier
                .size(width = 4.dp, height = 26.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(ink),
        )
        Spacer(Modifier.width(14.dp))
        Text(
            text = cue,
            color = PresentInk,
            fontSize = 20.sp,
            fontFamily = inter,
            lineHeight = 27.sp,
        )
    }
}

/*
 * Draws the overlay shown while presenting: a translucent scrim over the parent, a full-width
 * paper panel with a summary line, a horizontally scrolling filmstrip, an optional trim offer and
 * a row of action pills. All content is read from the passed PresentRun and SlideDeck, and every
 * choice is reported back through the callbacks. The overlay keeps only a remembered canvas, a
 * cached deck context and the strip's scroll position. The scrim and the panel each have their own
 * tap handler, onBack and onPanelTap.
 */
// Overlay with the filmstrip of cards and aside slides, the optional trim offer and the action pills.
@Composable
private fun BoxScope.JumpStrip(
    run: PresentRun,
    deck: SlideDeck,
    showTrim: Boolean,
    paceHidden: Boolean,
    onPanelTap: () -> Unit,
    onJumpTo: (Int) -> Unit,
    onAsideTap: (Int) -> Unit,
    onTrimSet: (Int) -> Unit,
    onKeepAll: () -> Unit,
    onTogglePace: () -> Unit,
    onBack: () -> Unit,
    onEndPeriod: () -> Unit,
) {
    // One canvas is created here and passed to every filmstrip card.
    val canvas = rememberSlideCanvas()
    // The context is keyed on the deck's id, language, grade and subject, so it is rebuilt only
    // when one of those changes; other deck changes reuse the cached value.
    val context =
        remember(deck.id, deck.language, deck.grade, deck.subject) {
            SlideDocument.contextOf(deck)
        }
    // Reading the candidate into a local val lets the null check below smart-cast it, so
    // trim.title and trim.savesMinutes can be used without further checks.
    val trim = run.trimCandidate
    // matchParentSize needs BoxScope, which is why this composable is declared as a BoxScope
    // extension.
    Box(
        Modifier
            .matchParentSize()
            .background(PresentScrim)
            .swallowTaps(onBack),
        contentAlignment = Alignment.Center
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(PresentPaper)
                .swallowTaps(onPanelTap)
                .padding(vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                run.jumpStrip().line(),
                color = PresentQuiet,
                fontFamily = inter,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(14.dp))
            // The padding comes after horizontalScroll, so it is applied to the scrolled content
            // and the first and last cards can scroll fully into view.
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A card is marked selected when its index equals run.currentIndex, so at most one
                // lesson card is highlighted per index.
                run.cards.forEach { slide ->
                    FilmstripCard(
                        slide = slide,
                        current = slide.index == run.currentIndex,
                        setAside = false,
                        canvas = canvas,
                        context = context,
                        onTap = { jumpToSlide(onJumpTo, slide) }
                    )
                }
                // Set-aside slides always follow the lesson cards, are never marked selected, and
                // their taps go to onAsideTap instead of onJumpTo.
                run.aside.forEach { slide ->
                    FilmstripCard(
                        slide = slide,
                        current = false,
                        setAside = true,
                        canvas = canvas,
                        context = context,
                        onTap = { tapAsideSlide(onAsideTap, slide) }
                    )
                }
            }
            // Trim offer, shown only when requested and a candidate exists.
            if (showTrim && trim != null) {
                Spacer(Modifier.height(16.dp))
                Row(
                    Modifier
                        .padding(horizontal = 20.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(slidesAmberTint)
                        .padding(horizontal = 18.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The overrun is shown exactly as run.overrunMinutes holds it, with no
                    // rounding or formatting here.
                    Text(
                        "Running ${run.overrunMinutes} min over.",
                        color = slidesAmberInk,
                        fontFamily = poppins,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.width(14.dp))
                    // This pill names the candidate and its saving; tapping it hands the same trim
                    // object to onTrimSet through jumpStripCandidate.
                    StripPill(
                        "Set aside ${trim.title} · saves ${trim.savesMinutes}",
                        active = true,
                        onTap = { jumpStripCandidate(onTrimSet, trim) }
                    )
                    Spacer(Modifier.width(10.dp))
                    // "Keep it all" calls onKeepAll directly and does not pass the candidate
                    // along.
                    StripPill("Keep it all", active = false, onTap = onKeepAll)
                }
            }
            Spacer(Modifier.height(16.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This pill uses the same onBack callback as the scrim behind the panel.
                StripPill("Back to the lesson", active = false, onTap = onBack)
                // The label shows the opposite of the current paceHidden state; the actual flip
                // happens in onTogglePace.
                StripPill(
                    if (paceHidden) "Show the pace line" else "Hide the pace line",
                    active = false,
                    onTap = onTogglePace
                )
                StripPill("End the period", active = false, onTap = onEndPeriod)
            }
        }
    }
}

/*
 * Draws parts of the presentation screen's filmstrip in Compose: thumbnail cards for slides,
 * rounded pill labels, and small helpers that pass a slide's or trim candidate's index on to a
 * jump callback. FilmstripCard chooses between drawing the whole slide and showing only its title,
 * then puts a number or "set aside" under it. The file-level colours and FilmstripWidth are shared
 * by both composables, so a card and its label always use the same palette and size.
 */
/**
 * Passes the slide's zero-based index to onJump unchanged; the card label adds one only for
 * display.
 */
private fun jumpToSlide(onJump: (Int) -> Unit, slide: Slide) {
    onJump(slide.index)
}
private fun tapAsideSlide(onJump: (Int) -> Unit, slide: Slide) {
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
                            color = slidesAmber,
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
                    reveal = SlideReveal.full,
                    context = context,
                    modifier = Modifier.matchParentSize(),
                    canvas = canvas,
                )
            }
        }
        Spacer(Modifier.height(5.dp))
        // Adds one to the index, so the slide at index 0 is labelled "1".
        Text(
            text = if (setAside) "set aside" else "${slide.index + 1}",
            color = if (current) slidesAmberInk else PresentQuiet,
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
            .background(if (active) slidesAmberInk else slidesAmberTint)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        color = if (active) PresentPaper else slidesAmberInk,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = inter,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

/*
 * Draws the pause sheet shown over a presentation: a dimmed scrim fills the parent Box and a
 * centred card asks whether to pause. The sheet holds no state. It only reports the user's choice
 * through two callbacks, so the caller decides what keeping the clock running or stopping and
 * saving actually does. Because PauseSheet is a BoxScope extension, it must be called inside a
 * Box, whose size the scrim matches.
 */
/**
 * The pause sheet: a centred card over a scrim. Tapping the scrim keeps the clock running;
 * taps on the card itself are swallowed.
 */
@Composable
private fun BoxScope.PauseSheet(
  onKeepRunning: () -> Unit,
  onStopAndSave: () -> Unit,
) {
  Box(
    modifier = Modifier
      .matchParentSize()
      .background(PresentScrim)
      .swallowTaps(onKeepRunning),
    contentAlignment = Alignment.Center,
  ) {
    // Modifier order matters here: the outer 24 dp padding is a margin outside the rounded clip,
    // and the 460 dp cap keeps the card narrow on wide screens. The clip comes before the
    // background so the corners are rounded, and the 28 dp padding after the background sits
    // inside the card.
    Column(
      modifier = Modifier
        .padding(24.dp)
        .widthIn(max = 460.dp)
        .clip(RoundedCornerShape(26.dp))
        .background(PresentPaper)
        .swallowTaps()
        .padding(28.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Text(
        "Pause the period?",
        color = PresentInk, fontSize = 23.sp,
        fontFamily = baloo, fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
      )
      Spacer(Modifier.height(20.dp))
      // Primary action: keep the clock running.
      Row(
        modifier = Modifier
          .mjSquish(onClick = onKeepRunning)
          .clip(CircleShape)
          .background(slidesAmberInk)
          .padding(horizontal = 30.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(
          "Keep the clock running",
          color = PresentPaper, fontSize = 17.sp,
          fontFamily = baloo, fontWeight = FontWeight.Bold,
        )
      }
      Spacer(Modifier.height(12.dp))
      // Secondary action styled as a text link; since mjTap comes before padding, the 16 by 8 dp
      // padding lies inside the region it wraps.
      Text(
        "Stop and save where I am",
        modifier = Modifier
          .mjTap(onClick = onStopAndSave)
          .padding(horizontal = 16.dp, vertical = 8.dp),
        color = slidesAmberInk, fontSize = 14.sp,
        fontFamily = inter, fontWeight = FontWeight.SemiBold,
      )
    }
  }
}

/*
 * Draws a fixed-height strip pinned to the bottom-left of the caller's Box, with an act label and
 * a position counter in one row and an optional pace hairline. The caller hands over its BoxScope
 * so the band can align itself from outside that Box's content lambda. Act text and colour come
 * from SlidePalette, and pace and currentIndex pass unchanged to PaceHairline.
 */
/**
 * The bottom band over the stage foot: a warm-neutral bar showing the act
 * name (left) and the slide position (right).
 */
@Composable
internal fun BottomBand(
    scope: BoxScope,
    marathi: Boolean,
    slide: Slide?,
    position: Int,
    total: Int,
    pace: Float,
    currentIndex: Int,
    showHairline: Boolean,
) {
    // Bringing the BoxScope into receiver position is what makes Modifier.align below resolve
    // against the caller's Box.
    with(scope) {
    Box(
        modifier = Modifier
            .align(Alignment.BottomStart)
            .fillMaxWidth()
            .height(BandHeight)
            .background(PresentBand),
    ) {
        // Inside the 40dp band, 6dp vertical padding leaves 28dp for the centred text.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 18.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Act name in the current slide's act colour; without an act it
            // falls back to the band ink.
            Text(
                text = slide?.act?.let { SlidePalette.actName(it, marathi) }.orEmpty(),
                modifier = Modifier.weight(1f),
                color = slide?.act?.let { Color(SlidePalette.actInk(it)) } ?: PresentBandInk,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = poppins,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Because the label has weight(1f), it takes only the width left after this gap and
            // the counter, so a long act name is ellipsised rather than pushing the counter out.
            Spacer(Modifier.width(12.dp))
            // Values print as passed, so position 3 and total 12 show "3 / 12" with no shift from
            // zero-based.
            Text(
                text = "$position / $total",
                color = PresentBandInk,
                fontSize = 13.sp,
                fontFamily = inter,
            )
        }
        // Pace hairline along the band's base, drawn only when enabled.
        if (showHairline) {
            // This align uses the band Box's own scope, so the hairline sits on the band's bottom
            // edge.
            PaceHairline(pace, currentIndex, Modifier.align(Alignment.BottomStart))
        }
    }
    }
}
