/*
 * Runs a slide deck as a full-screen presentation inside a dialog. A `PresentRun` value is kept
 * per deck id and is never changed in place: the clock loop, the jump strip and the end-of-period
 * actions each swap it for the result of `tick`, `jumpTo`, `trimAnswered` or `finish`. Local flags
 * decide whether the pause pill, jump strip and pause sheet are shown, and a back press closes the
 * pause sheet first, then the strip, and otherwise opens the pause sheet. When the run finishes,
 * `PeriodEnd` builds the report, the resume marker is saved or cleared, and `onEnded` receives the
 * report.
 */
package com.gardetia.munja.ui.slides.present

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.gardetia.munja.core.slides.Slide
import com.gardetia.munja.core.slides.SlideBlock
import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.core.slides.layout.LaidOutSlide
import com.gardetia.munja.core.slides.layout.SlideContext
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.slides.export.SlideDocument
import com.gardetia.munja.ui.slides.render.SlideCanvas
import com.gardetia.munja.ui.slides.render.SlideSurface
import com.gardetia.munja.ui.slides.render.rememberSlideCanvas
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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
   timerStartedAt: Int? = null,
   /** A saved run to carry on from; when null a new run starts. */
   resume: PresentResume? = null,
   /** Called from the jump strip with a slide index and whether it was set aside as answered. */
   onSetAside: (slide: Int, setAside: Boolean) -> Unit = { _, _ -> },
) {
   val scope = rememberCoroutineScope()
   // Keyed on `deck.id`, so a new run starts only when the deck id changes; `resume` and
   // `timerStartedAt` are read only when the run is first created for that id.
   var state by remember(deck.id) {
      mutableStateOf(
         if (resume != null) PresentRun.carryingOn(deck, resume)
         else PresentRun.of(deck, timerStartedAt)
      )
   }
   // keep the run on the slides of the current deck
   LaunchedEffect(deck) { state = state.withDeck(deck) }

   var hidePace by remember { mutableStateOf(false) }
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
   var stripOpen by remember { mutableStateOf(false) }
   var stripTrim by remember { mutableStateOf(false) }
   var stripWake by remember { mutableStateOf(0) }
   // the pause sheet
   var pauseOpen by remember { mutableStateOf(false) }
   var peekAt by remember { mutableStateOf(0) }
   // every chrome touch re-arms the chrome
   var chromeWake by remember { mutableStateOf(0) }
   // activity timer start, reset on every slide change
   val currentIndex = state.currentIndex
   // Keyed on the slide index, so it goes back to null on every slide change.
   var timerStarted by remember(currentIndex) { mutableStateOf<Int?>(null) }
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

   // Bumping `chromeWake` restarts the pause pill's alpha animation whenever the strip closes.
   fun closeStrip() {
      stripTrim = false
      stripOpen = false
      chromeWake += 1
   }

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
      val slide = remember(current, context, canvas) { current?.let { canvas.layout(it, context) } }
      val card = current?.block as? SlideBlock.ActivityCard

      // seconds left on the running activity timer; null until started, never below zero
      val timerValue = timerStarted?.let { ((card?.timerSeconds ?: 0) - (state.slideElapsedSeconds - it)).coerceAtLeast(0) }

      // alpha of the pause pill
      val chromeAlpha = remember { Animatable(1f) }
      // wake the chrome on entry and on every touch
      LaunchedEffect(chromeWake) {
         // Each increment of `chromeWake` restarts this effect, which cancels any running
         // animation and brings the pill back to full opacity.
         chromeAlpha.animateTo(1f)
      }

      // Children are drawn in order, so the peek plate, strip and pause sheet sit above the slide
      // and the pause pill.
      Box(modifier = Modifier.fillMaxSize().background(PresentBand)) {
         BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            CanvasContent(
               current = current,
               slide = slide,
               context = context,
               remainingSeconds = timerValue,
               canvas = canvas,
               card = card,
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
      SlideSurface(slide = slide, canvas = canvas, modifier = Modifier.fillMaxSize())
   }
}
