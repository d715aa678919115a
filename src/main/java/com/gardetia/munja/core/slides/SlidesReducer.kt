package com.gardetia.munja.core.slides

import kotlin.math.abs

/**
 * A pure state machine: every event maps the old state to a new one, and events that don't fit the
 * current status return the state unchanged.
 */
object SlidesReducer {

    /** Placeholder text of the pending reply while a refine runs. */
    const val WORKING = "Rebalancing your period..."

    /**
     * Text inputs are cut to fixed lengths here (topic 120, free text 300 characters, photos 10),
     * so the state never holds more than those limits whatever the event carries.
     */
    fun reduce(state: SlidesState, event: SlidesEvent): SlidesState = when (event) {
        is SlidesEvent.SourceChanged -> if (event.source == state.source) {
            state
        } else {
            // Switching source clears the fields of every other source; grade, language, shape and
            // duration carry across.
            state.copy(
                source = event.source,
                // Fields tied to a source survive only while that source stays active.
                subject = state.subject.takeIf { event.source == DeckSource.Curriculum },
                chapter = state.chapter.takeIf { event.source == DeckSource.Curriculum },
                sourceNoteId = state.sourceNoteId.takeIf { event.source == DeckSource.MyNotes },
                sourceNoteTitle = state.sourceNoteTitle.takeIf { event.source == DeckSource.MyNotes },
                topic = if (event.source == DeckSource.Topic) state.topic else "",
                freeText = if (event.source == DeckSource.Topic) state.freeText else "",
                photos = if (event.source == DeckSource.Photos) state.photos else emptyList(),
            )
        }

        is SlidesEvent.SlotPicked -> state.copy(
            source = DeckSource.Curriculum,
            grade = event.grade,
            subject = event.subject,
            chapter = event.chapter,
            // Picking a Curriculum chapter drops any note that was being carried.
            sourceNoteId = null,
            sourceNoteTitle = null,
        )
        is SlidesEvent.TopicChanged -> state.copy(topic = event.text.take(SlidesLimits.MAX_TOPIC))
        is SlidesEvent.FreeTextChanged -> state.copy(freeText = event.text.take(SlidesLimits.MAX_FREE_TEXT))
        is SlidesEvent.PhotosChanged -> state.copy(photos = event.photos.take(SlidesLimits.MAX_PHOTOS))
        is SlidesEvent.LanguageChanged -> state.copy(language = event.language)
        is SlidesEvent.ShapeChanged -> state.copy(shape = event.shape)
        is SlidesEvent.DurationChanged -> state.copy(
            durationMinutes = SlidesLimits.snapDuration(event.minutes),
        )

        // Picking a note switches to MyNotes and takes grade, subject and language from the note;
        // the note's title doubles as the chapter.
        is SlidesEvent.NotePicked -> state.copy(
            source = DeckSource.MyNotes,
            grade = event.note.grade,
            subject = event.note.subject,
            chapter = event.note.title,
            sourceNoteId = event.note.id,
            sourceNoteTitle = event.note.title,
            language = toSlideLanguage(event.note.language),
        )

        // Recall loads a saved deck's settings as a Curriculum pick: grade, title as chapter,
        // language and snapped duration; any carried note is dropped.
        is SlidesEvent.RecallPicked -> state.copy(
            source = DeckSource.Curriculum,
            grade = event.saved.grade,
            chapter = event.saved.title,
            sourceNoteId = null,
            sourceNoteTitle = null,
            language = event.saved.language,
            durationMinutes = SlidesLimits.snapDuration(event.saved.durationMinutes),
        )

        // Every source field cleared and language, shape and duration reset.
        SlidesEvent.DeskCleared -> state.copy(
            source = DeckSource.Curriculum,
            grade = null,
            subject = null,
            chapter = null,
            topic = "",
            freeText = "",
            photos = emptyList(),
            sourceNoteId = null,
            sourceNoteTitle = null,
            language = SlideLanguage.English,
            shape = LessonShape.Balanced,
            durationMinutes = SlidesLimits.DEFAULT_DURATION,
        )
        is SlidesEvent.CurriculumLoaded -> state.copy(curriculum = event.grades)
        is SlidesEvent.LibraryLoaded -> state.copy(library = event.decks)
        is SlidesEvent.NoteLibraryLoaded -> state.copy(noteLibrary = event.notes)

        // Planning starts from scratch: the old deck, failures, selection, transcript, rings and
        // timings are all dropped before the plan arrives.
        SlidesEvent.PlanRequested -> state.copy(
            status = SlidesStatus.Planning,
            deckId = null,
            failedSlides = emptyList(),
            selection = null,
            transcript = emptyList(),
            updatedSlides = emptyList(),
            actualSeconds = emptyList(),
            timingsSaved = false,
        )

        // The plan lands as the deck to generate; earlier failures are forgotten.
        is SlidesEvent.PlanLoaded -> state.copy(
            status = SlidesStatus.Generating(deck = event.deck),
            deckId = event.deckId,
            failedSlides = emptyList(),
        )

        // A landed slide replaces its place in the generating deck and clears its failure mark;
        // slides the deck doesn't know are ignored.
        is SlidesEvent.SlideLanded -> {
            // A safe cast yields null for any other status, which the check below turns into a
            // no-op.
            val generating = state.status as? SlidesStatus.Generating
            // A slide is only placed if the status is still Generating and its index already
            // exists in the deck; a late slide after finishing or cancelling changes nothing.
            if (generating == null || generating.deck.slideAt(event.slide.index) == null) {
                state
            } else {
                state.copy(
                    status = SlidesStatus.Generating(generating.deck.withSlide(event.slide)),
                    failedSlides = state.failedSlides - event.slide.index,
                )
            }
        }
        is SlidesEvent.SlideFailed -> {
            val generating = state.status as? SlidesStatus.Generating
            // A failure is ignored outside Generating, for an index the deck lacks, or when it is
            // already marked, so the list never holds duplicates.
            if (generating == null || generating.deck.slideAt(event.index) == null ||
                event.index in state.failedSlides
            ) {
                state
            } else {
                // Only appended, never sorted, so failures keep the order they arrived in.
                state.copy(failedSlides = state.failedSlides + event.index)
            }
        }
        is SlidesEvent.GenerationFinished -> state.copy(
            status = SlidesStatus.Board(event.deck),
            deckId = event.deck.id,
            selection = null,
            // A fresh board has nothing ringed.
            updatedSlides = emptyList(),
        )
        // The transcript and recorded timings stay in place; only the deck, failures and selection
        // are dropped.
        SlidesEvent.GenerationCancelled -> state.copy(
            // Cancelling returns to the desk and forgets the deck.
            status = SlidesStatus.Desk,
            deckId = null,
            failedSlides = emptyList(),
            selection = null,
        )

        is SlidesEvent.DeckOpened -> state.copy(
            status = SlidesStatus.Board(event.deck),
            deckId = event.deck.id,
            failedSlides = emptyList(),
            selection = null,
            transcript = emptyList(),
            updatedSlides = emptyList(),
            // Timings of an earlier run are not carried over.
            actualSeconds = emptyList(),
            timingsSaved = false,
        )

        // A null index clears the selection; otherwise it snaps to the nearest existing slide.
        is SlidesEvent.SlideSelected -> state.copy(selection = event.index?.let { resolveIndex(state.openDeck, it) })

        // The ringed slides are those where the new deck differs from the one open before.
        is SlidesEvent.DeckChanged -> {
            // The deck open before the change is kept, since the ring mask compares the new deck
            // against it; with nothing open before, no slide is ringed.
            val previous = state.openDeck
            state.copy(
                status = SlidesStatus.Board(event.deck),
                deckId = event.deck.id,
                selection = state.selection?.let { resolveIndex(event.deck, it) },
                updatedSlides = previous?.let { event.deck.changedSince(it) } ?: emptyList(),
            )
        }

        // Leaving the board clears every deck-bound field, matching what a new plan request
        // clears.
        SlidesEvent.BackToDesk -> state.copy(
            status = SlidesStatus.Desk,
            deckId = null,
            failedSlides = emptyList(),
            selection = null,
            transcript = emptyList(),
            updatedSlides = emptyList(),
            actualSeconds = emptyList(),
            timingsSaved = false,
        )

        // Only from the board: the instruction is clipped, the scope captured now and a pending
        // reply appended to the transcript.
        is SlidesEvent.RefineAsked -> when (val status = state.status) {
            is SlidesStatus.Board -> state.copy(
                status = SlidesStatus.Refining(status.deck, state.refineScope),
                transcript = state.transcript +
                    RefineTurn(true, SlidesLimits.clip(event.instruction, SlidesLimits.MAX_REFINE_INSTRUCTION)) +
                    RefineTurn(false, WORKING, pending = true),
                updatedSlides = emptyList(),
            )
            else -> state
        }

        // A clarifying question: the ask and the question with its chips are appended,
        // the board stays as it is.
        is SlidesEvent.RefineLadder -> when (state.status) {
            is SlidesStatus.Board -> state.copy(
                transcript = state.transcript +
                    RefineTurn(true, event.ask) +
                    RefineTurn(false, event.question, event.chips),
            )
            else -> state
        }
        // A rename lands from the board, a refine or a rollback from Refining; on any other status
        // the reply is stale and changes nothing.
        is SlidesEvent.RefineLanded -> if (state.status !is SlidesStatus.Board && state.status !is SlidesStatus.Refining) state else {
            // The reply carries the whole new deck, so the board is rebuilt from it rather than
            // patched.
            val deck = event.deck
            // The set of indices the returned deck actually holds; changed indices outside it are
            // dropped below.
            val live = deck.slides.map { it.index }.toSet()
            state.copy(
                status = SlidesStatus.Board(deck),
                deckId = deck.id,
                selection = state.selection?.let { resolveIndex(deck, it) },
                transcript = state.transcript.withoutPending() + RefineTurn(false, event.message),
                // Clipped to slides that both came back and still exist, so a deleted index
                // never keeps a ring.
                updatedSlides = event.changed.filter { it in live },
            )
        }
        // A timing edit sends the deck back to generating, so the mask clears rather than
        // pointing at slides that are being replaced.
        is SlidesEvent.RetimeLanded -> state.copy(
            status = SlidesStatus.Generating(event.deck),
            deckId = event.deck.id,
            failedSlides = emptyList(),
            selection = null,
            transcript = state.transcript.withoutPending() + RefineTurn(false, event.message),
            updatedSlides = emptyList(),
        )
        is SlidesEvent.RefineFailed -> {
            // The deck is read before the status changes, so a failed refine lands back on the
            // board it started from.
            val deck = state.openDeck
            val transcript = state.transcript.withoutPending() + RefineTurn(false, event.message)
            // No open deck left to return to: the turn stays and the status doesn't move.
            if (deck == null) state.copy(transcript = transcript)
            else state.copy(status = SlidesStatus.Board(deck), transcript = transcript)
        }

        // Rings are dismissed by themselves; the deck and selection stay.
        SlidesEvent.UpdatedFlagsCleared -> state.copy(updatedSlides = emptyList())

        // Recorded timings are clamped at zero and mark the deck unsaved until TimingsSaved.
        is SlidesEvent.TimingsRecorded -> state.copy(
            actualSeconds = event.actualSeconds.map { it.coerceAtLeast(0) },
            timingsSaved = false,
        )
        // Only the flag changes; the recorded seconds stay as they were.
        SlidesEvent.TimingsSaved -> state.copy(timingsSaved = true)

        // Being blocked is shown as a plain error.
        is SlidesEvent.Failed -> state.copy(status = SlidesStatus.Error(event.message))
        is SlidesEvent.WentLimited -> state.copy(status = SlidesStatus.Limited(event.message))
        is SlidesEvent.WentBlocked -> state.copy(status = SlidesStatus.Error(event.message))
    }

    /** Drops turns still waiting for a reply. */
    private fun List<RefineTurn>.withoutPending(): List<RefineTurn> = filterNot { it.pending }

    /**
     * The preferred slot survives the deck changing underneath it: the nearest existing index,
     * preferring earlier on ties. A stale index never dangles, even when a deck loses its middle.
     */
    private fun resolveIndex(deck: SlideDeck?, wanted: Int): Int? {
        val slides = deck?.slides.orEmpty()
        // An empty or absent deck leaves nothing to point at, so the selection becomes null.
        if (slides.isEmpty()) return null
        // An exact match returns at once, so the scan below only runs for an index the deck no
        // longer has.
        slides.firstOrNull { it.index == wanted }?.let { return wanted }

        // Doubling the distance and adding 1 for a later slide breaks ties toward the earlier one:
        // wanting 5 among 4 and 6 scores 2 and 3, so 4 wins.
        return slides.minBy { slide ->
            abs(slide.index - wanted) * 2 + if (slide.index > wanted) 1 else 0
        }.index
    }
}
