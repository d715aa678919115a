package com.gardetia.munja.core.ports

import com.gardetia.munja.core.session.Session
import com.gardetia.munja.core.slides.DeckScope
import com.gardetia.munja.core.slides.SlidesPlanRequest

/** The slide deck capability. */
interface SlidesApi {
    /** Plan a new deck from [request]. */
    suspend fun plan(session: Session, request: SlidesPlanRequest): SlidesPlanOutcome

    /** List the student's own decks ([SlidesListOutcome.Ok]). */
    suspend fun list(session: Session): SlidesListOutcome

    /** Fetch one renderable deck. */
    suspend fun get(session: Session, deckId: String): SlidesDeckOutcome

    /** Fetch the slide at [index] of [deckId]. */
    suspend fun slide(session: Session, deckId: String, index: Int): SlideOutcome

    /** Record the actual seconds spent on each slide. */
    suspend fun timings(session: Session, deckId: String, actualSeconds: List<Int>): SlidesAckOutcome

    /** Set the seconds for the slide at [index]. */
    suspend fun seconds(session: Session, deckId: String, index: Int, seconds: Int): SlidesDeckOutcome

    /** Mark or unmark the slide at [index] as an aside. */
    suspend fun aside(session: Session, deckId: String, index: Int, aside: Boolean): SlidesDeckOutcome

    /** Revise the deck within [scope] from a plain-language instruction. */
    suspend fun refine(
        session: Session,
        deckId: String,
        scope: DeckScope,
        instruction: String,
    ): SlidesRefineOutcome

    /** Rebuild the deck for [durationMinutes]. */
    suspend fun retime(session: Session, deckId: String, durationMinutes: Int): SlidesRefineOutcome

    /** The curriculum as a picker tree ([SlidesCurriculumOutcome.Ok]). */
    suspend fun curriculum(session: Session): SlidesCurriculumOutcome

    /** Rename [deckId] on the server. */
    suspend fun rename(session: Session, deckId: String, title: String): SlidesAckOutcome

    /** Delete [deckId] on the server. */
    suspend fun delete(session: Session, deckId: String): SlidesAckOutcome

    /** Copy [deckId] into a new independent deck ([SlidesDuplicateOutcome.Ok]). */
    suspend fun duplicate(session: Session, deckId: String, title: String? = null): SlidesDuplicateOutcome

    /** Roll the deck back to [versionIndex] ([SlidesDeckOutcome.Ok]). */
    suspend fun restore(session: Session, deckId: String, versionIndex: Int): SlidesDeckOutcome
}
