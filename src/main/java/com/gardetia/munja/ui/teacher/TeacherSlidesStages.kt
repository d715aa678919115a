/*
 * The teacher's slides stages that TeacherShell hands to SlidesSection: the present stage shows a deck
 * from the board (TeacherPresentContent), the rehearse stage rehearses it (TeacherRehearseContent), both
 * bound to the signed-in session and the section's slides view model.
 */
package com.gardetia.munja.ui.teacher

import androidx.compose.runtime.Composable
import com.gardetia.munja.core.session.Session
import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.ui.slides.SlidesViewModel

/** The present stage: the deck, the slide to start on and the way back to the board. */
fun presentStage(session: Session, vm: SlidesViewModel): @Composable (SlideDeck, Int, () -> Unit) -> Unit {
    val content = TeacherPresentContent(session, vm)
    return { deck, startAt, onLeave -> content(deck, startAt, onLeave) }
}

/** The rehearse stage: the deck and the way back to the board. */
fun rehearseStage(session: Session, vm: SlidesViewModel): @Composable (SlideDeck, () -> Unit) -> Unit {
    val content = TeacherRehearseContent(session, vm)
    return { deck, onLeave -> content(deck, onLeave) }
}
