/*
 * Runs a two-step rehearsal for one session: RehearseScreen gathers a resume choice, then the same
 * composable switches to PresentFlow for that deck. The switch is held in remembered state keyed
 * by the deck id, so it survives recomposition but starts over when the deck id changes. Set-aside
 * flags and timings are sent to the slides ViewModel.
 */
package com.gardetia.munja.ui.teacher

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.gardetia.munja.core.session.Session
import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.ui.slides.SlidesViewModel
import com.gardetia.munja.ui.slides.present.PresentFlow
import com.gardetia.munja.ui.slides.present.PresentResume
import com.gardetia.munja.ui.slides.present.RehearseScreen

/** Rehearse: shows [RehearseScreen] first, then [PresentFlow] with the chosen resume point. */
class TeacherRehearseContent(
    private val session: Session,
    private val slidesVm: SlidesViewModel,
) {
    @Composable
    operator fun invoke(deck: SlideDeck, onExit: () -> Unit) {
        // Both states reset whenever a different deck is shown.
        var running by remember(deck.id) { mutableStateOf(false) }
        // Stays null until onStart runs, and stays null if RehearseScreen hands back null.
        var resume by remember(deck.id) { mutableStateOf<PresentResume?>(null) }

        // Nothing here sets running back to false; only a new deck id or leaving composition
        // resets it.
        if (!running) {
            RehearseScreen(
                deck = deck,
                teacherId = session.studentId,
                onStart = { r ->
                    resume = r
                    running = true
                },
                onBack = onExit,
            )
        } else {
            // No start slide is passed here, so PresentFlow falls back to its default. Both
            // screens share the same onExit.
            PresentFlow(
                deck = deck,
                teacherId = session.studentId,
                onClose = onExit,
                resume = resume,
                onSetAsideChange = slidesVm::setAside,
                onSaveTimings = slidesVm::saveTimingsAwait,
            )
        }
    }
}
