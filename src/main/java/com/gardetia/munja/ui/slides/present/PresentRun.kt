package com.gardetia.munja.ui.slides.present

import com.gardetia.munja.core.slides.Slide
import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.core.slides.SlideReveal
import com.gardetia.munja.core.slides.SlidesLimits
import kotlin.math.abs

/**
 * The whole state of the presenter. Immutable; every move returns a new value.
 */
internal data class PresentRun(
    val deckId: String,
    val periodSeconds: Int,
    val spareSeconds: Int,
    /** What will actually be carried on stage, in order. */
    val cards: List<Slide>,
    /** Parked slides, not part of the run; the jump strip counts them. */
    val aside: List<Slide>,
    /** The slide you are on, by its own [Slide.index]. */
    val currentIndex: Int,
    /** The seconds budgeted for this slide, reckoned when it was entered. Drives [paceFill]. */
    val budgetSeconds: Int,
    val elapsedSeconds: Int = 0,
    /** Time on the current slide so far. Drives [paceFill]; a restored run picks up here. */
    val slideElapsedSeconds: Int = 0,
    /** How long was actually spent on each slide you have left. */
    val actualSeconds: Map<Int, Int> = emptyMap(),
    /** Where the build beats have got to, per slide. */
    val reveals: Map<Int, SlideReveal> = emptyMap(),
    val trim: TrimOffer = TrimOffer.Unasked,
    val finished: Boolean = false,
) {
    /** Where the wheel is. 0 if it was pointing at something that is not coming along. */
    val position: Int get() = cards.indexOfFirst { it.index == currentIndex }.coerceAtLeast(0)

    val current: Slide? get() = cards.getOrNull(position)
    val humanPosition: Int get() = position + 1
    val cardCount: Int get() = cards.size
    val isFirst: Boolean get() = position <= 0
    val isLast: Boolean get() = position >= cards.lastIndex

    /** Read straight off the budget. */
    val paceFill: Float get() = PresentPace.fill(slideElapsedSeconds, budgetSeconds)

    /** Presentation time left on the clock. */
    val secondsLeft: Int get() = (periodSeconds - elapsedSeconds).coerceAtLeast(0)

    /**
     * Where the run ends if the rest of the current slide and every slide after it take their
     * planned seconds.
     */
    val projectedEndSeconds: Int get() {
        // Time already spent past the current slide's own plan is not charged twice; the coerce
        // below floors it at 0.
        val here = (current?.seconds ?: 0) - slideElapsedSeconds
        val unseen = cards.drop(position + 1).sumOf { it.seconds }
        return elapsedSeconds + here.coerceAtLeast(0) + unseen
    }

    val overrunSeconds: Int get() = projectedEndSeconds - periodSeconds
    /**
     * Any overrun at all shows as at least one minute, even when toMinutes rounds it down to 0.
     */
    val overrunMinutes: Int get() =
        if (overrunSeconds <= 0) 0 else SlidesLimits.toMinutes(overrunSeconds).coerceAtLeast(1)

    /**
     * Something to give up so the rest fits. The last card is never offered.
     */
    val trimCandidate: TrimCandidate? get() {
        // Only slides after the current one can be trimmed, and dropLast keeps the last card from
        // ever being offered.
        val body = cards.drop(position + 1).dropLast(1)
        // Optional slides come first, then the lowest trimRank. Among those, a slide that covers
        // the overrun alone beats one that does not. A covering slide should be the smallest that
        // covers, and a non-covering one the largest.
        val pick = body.filter { it.blockType.mayBeTrimmed }.minWithOrNull(
            compareBy(
                { if (it.optional) 0 else 1 },
                { it.blockType.trimRank },
                { if (it.seconds >= overrunSeconds) 0 else 1 },
                { if (it.seconds >= overrunSeconds) it.seconds else -it.seconds },
            )
        ) ?: return null
        return TrimCandidate(pick.index, pick.title, pick.seconds)
    }

    val offersTrim: Boolean get() =
        trim == TrimOffer.Unasked && overrunSeconds > 0 && trimCandidate != null

    fun jumpStrip() = JumpStripReadout(
        minutesLeft = SlidesLimits.toMinutes(secondsLeft),
        cardsLeft = (cards.size - position).coerceAtLeast(0),
        asideCount = aside.size,
    )

    fun revealFor(index: Int): SlideReveal =
        reveals[index] ?: SlideReveal.start(cards.find { it.index == index }?.block)

    val currentReveal: SlideReveal get() = revealFor(currentIndex)
    val stepsLeftHere: Int get() = currentReveal.remainingSteps(current?.block)

    fun tick(seconds: Int = 1): PresentRun = when {
        // A finished run and a tick of zero or fewer seconds leave the clock untouched.
        finished || seconds <= 0 -> this
        else -> copy(
            elapsedSeconds = elapsedSeconds + seconds,
            slideElapsedSeconds = slideElapsedSeconds + seconds,
        )
    }

    /**
     * Forward one beat if there is one, otherwise on to the next slide. When there are no beats at
     * all this is the same "next" it always was.
     */
    fun advance(): PresentRun {
        if (finished) return this
        val here = current ?: return this
        // Beats on the current slide are used up before the slide changes, so advance only moves
        // on once stepsLeftHere is 0.
        if (stepsLeftHere > 0) {
            return copy(reveals = reveals + (here.index to currentReveal.next(here.block)))
        }
        // Going past the last card ends the run instead of wrapping or staying put.
        val onward = cards.getOrNull(position + 1) ?: return finish()
        return enter(onward.index)
    }

    fun back(): PresentRun {
        if (finished) return this
        val behind = cards.getOrNull(position - 1) ?: return this
        return enter(behind.index)
    }

    /**
     * If [slideIndex] matches nothing in [cards], the jump is a no-op and you stay where you are.
     */
    fun jumpTo(slideIndex: Int): PresentRun {
        if (finished || slideIndex == currentIndex) return this
        if (cards.none { it.index == slideIndex }) return this
        return enter(slideIndex)
    }

    /** Marks the trim offer as answered so it is not offered again. */
    fun trimAnswered() = copy(trim = TrimOffer.Answered)

    /**
     * The current slide's time is banked and slideElapsedSeconds is zeroed, so finishing twice
     * never counts that time again.
     */
    fun finish(): PresentRun = if (finished) this else copy(
        slideElapsedSeconds = 0,
        actualSeconds = banked(),
        finished = true,
    )

    /**
     * The deck can be resaved while you are looking at it. Re-cast the clock from what is there now;
     * the presentation time you have used and the seconds you banked do not restart.
     */
    fun withDeck(deck: SlideDeck): PresentRun {
        val carried = deck.livingSlides
        // With no living slides the run is left with no cards, and position falls to 0 with
        // current as null. The clock, index and budget are kept as they were.
        if (carried.isEmpty()) return copy(cards = emptyList(), aside = deck.asideSlides)
        // The slide you were on may have been taken out; land on the nearest one left.
        val landing = if (carried.any { it.index == currentIndex }) currentIndex
            else nearest(carried, currentIndex)
        val recast = copy(
            periodSeconds = deck.durationMinutes * 60,
            spareSeconds = deck.spareSeconds,
            cards = carried,
            aside = deck.asideSlides,
            currentIndex = landing,
            slideElapsedSeconds = if (landing == currentIndex) slideElapsedSeconds else 0,
            actualSeconds = if (landing == currentIndex) actualSeconds else banked(),
        )
        // The budget is reckoned on the recast copy, so it uses the new cards, period and spare.
        // The used time stays as it was.
        return recast.copy(budgetSeconds = recast.budgetAt(landing, elapsedSeconds))
    }

    /** Seconds spent per slide; once finished, the banked totals are returned as they are. */
    fun bankedSeconds(): Map<Int, Int> = if (finished) actualSeconds else banked()

    /**
     * The banked map leaves out the current slide's live seconds. Those are carried separately in
     * slideElapsedSeconds so that resuming can pick them back up.
     */
    fun marker(nowMillis: Long) = PresentResume(
        deckId = deckId,
        slideIndex = currentIndex,
        elapsedSeconds = elapsedSeconds,
        savedAtMillis = nowMillis,
        bankedSeconds = actualSeconds,
        slideElapsedSeconds = slideElapsedSeconds,
    )

    /** Adds the time on the current slide to what that slide had already banked. */
    private fun banked(): Map<Int, Int> =
        actualSeconds + (currentIndex to (actualSeconds[currentIndex] ?: 0) + slideElapsedSeconds)

    private fun enter(slideIndex: Int): PresentRun {
        // The current slide's time is banked before the index moves, because banked() reads
        // currentIndex.
        val kept = banked()
        return copy(
            currentIndex = slideIndex,
            slideElapsedSeconds = 0,
            actualSeconds = kept,
            budgetSeconds = budgetAt(slideIndex, elapsedSeconds),
        )
    }

    /**
     * The budget [slideIndex] gets if entered now: the time left on the clock, less the spare still
     * held back, respread over it and the slides after it.
     */
    private fun budgetAt(slideIndex: Int, elapsed: Int): Int {
        val at = cards.indexOfFirst { it.index == slideIndex }
        if (at < 0) return 0
        val remaining = cards.drop(at).map { it.seconds }
        val remainingTotal = remaining.sum()
        val budgetNow = cards.take(at).sumOf { it.seconds }
        // What is left of the spare after running over the plan so far.
        val spareLeft = (spareSeconds - (elapsed - budgetNow)).coerceIn(0, spareSeconds.coerceAtLeast(0))
        // What is left to spread is capped at the planned seconds still ahead, so running ahead of
        // time never gives a slide more than the plan. It is floored at 0 once the clock has run
        // out.
        val left = (periodSeconds - elapsed - spareLeft).coerceIn(0, remainingTotal)
        // Only the head of the respread matters, since the later slides are reckoned again when
        // each one is entered.
        return PresentPace.respread(remaining, left).firstOrNull() ?: 0
    }

    companion object {
        /**
         * A run over [deck], starting at [startIndex] if it is still on the deck, otherwise at the
         * first slide. Only positive banked seconds are kept.
         */
        fun of(
            deck: SlideDeck,
            startIndex: Int? = null,
            elapsedSeconds: Int = 0,
            bankedSeconds: Map<Int, Int> = emptyMap(),
            slideElapsedSeconds: Int = 0,
        ): PresentRun {
            val carried = deck.livingSlides
            // A saved index that is no longer on the deck falls back to the first card. With no
            // cards at all it becomes 0.
            val landing = startIndex
                ?.takeIf { wanted -> carried.any { it.index == wanted } }
                ?: carried.firstOrNull()?.index
                ?: 0

            val recast = PresentRun(
                deckId = deck.id,
                periodSeconds = deck.durationMinutes * 60,
                spareSeconds = deck.spareSeconds,
                cards = carried,
                aside = deck.asideSlides,
                currentIndex = landing,
                budgetSeconds = 0,
                elapsedSeconds = elapsedSeconds.coerceAtLeast(0),
                slideElapsedSeconds = slideElapsedSeconds.coerceAtLeast(0),
                actualSeconds = bankedSeconds.filterValues { it > 0 },
            )
            // The budget needs the built run's cards and spare, so it is filled in by a second
            // copy. It is worked out from the clamped elapsed time.
            return recast.copy(budgetSeconds = recast.budgetAt(landing, recast.elapsedSeconds))
        }

        /**
         * Coming back to a run that was left somewhere, from its saved [marker].
         */
        fun carryingOn(deck: SlideDeck, marker: PresentResume) = of(
            deck = deck,
            startIndex = marker.slideIndex,
            elapsedSeconds = marker.elapsedSeconds,
            bankedSeconds = marker.bankedSeconds,
            slideElapsedSeconds = marker.slideElapsedSeconds,
        )

        /**
         * The index closest to [wanted]; on a tie the lower one wins. Falls back to [wanted] when
         * there are no cards.
         */
        private fun nearest(cards: List<Slide>, wanted: Int): Int =
            cards.minByOrNull { (abs(it.index - wanted) * 2) + if (it.index > wanted) 1 else 0 }
                ?.index ?: wanted
    }
}
