/*
 * Wraps PresentFlow as a callable composable bound to one session and one slides ViewModel, so
 * callers pass only the deck, the slide to start on and an exit callback. The student id is read
 * from the session each time this is invoked.
 */
package com.gardetia.munja.ui.teacher

import androidx.compose.runtime.Composable
import com.gardetia.munja.core.session.Session
import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.ui.slides.SlidesViewModel
import com.gardetia.munja.ui.slides.present.PresentFlow

/** Presents a deck through [PresentFlow] for the session's student, from the given
 *  start slide, saving set-aside flags and timings through [SlidesViewModel]. */
class TeacherPresentContent(
    private val session: Session,
    private val slidesVm: SlidesViewModel,
) {
    @Composable
    operator fun invoke(deck: SlideDeck, startSlide: Int, onExit: () -> Unit) {
        // startSlide goes straight through as the start slide; unlike TeacherRehearseContent, no resume
        // point is passed.
        PresentFlow(
            deck = deck,
            teacherId = session.studentId,
            onClose = onExit,
            startSlide = startSlide,
            onSetAsideChange = slidesVm::setAside,
            onSaveTimings = slidesVm::saveTimingsAwait,
        )
    }
}
