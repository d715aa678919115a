/*
 * Serves every SlidesApi call from one in-memory map of decks behind a single Mutex, after a fixed
 * coroutine delay that depends on the kind of call. Decks are built by deckFor from the eleven
 * anchor cards, which fitToPeriod trims, shrinks or stretches to the requested period. When a
 * lookup misses the map, it falls back to complete, which plans a deck from the matching sample
 * library entry or from the nutrition defaults. Plan and retime reply with a stubbed deck whose
 * card faces are cleared, so callers then fetch each face through slide, which reads the full deck
 * kept in the map. Refinements and edits read, change and write the map within one lock hold;
 * refine and retime also append a DeckVersion stamped with the fixed sample clock.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.notes.CardMotif
import com.gardetia.munja.core.notes.ComparisonCard
import com.gardetia.munja.core.notes.FigureLabel
import com.gardetia.munja.core.notes.FigureShape
import com.gardetia.munja.core.notes.LabelSide
import com.gardetia.munja.core.ports.SlideOutcome
import com.gardetia.munja.core.ports.SlidesAckOutcome
import com.gardetia.munja.core.ports.SlidesApi
import com.gardetia.munja.core.ports.SlidesCurriculumOutcome
import com.gardetia.munja.core.ports.SlidesDeckOutcome
import com.gardetia.munja.core.ports.SlidesDuplicateOutcome
import com.gardetia.munja.core.ports.SlidesListOutcome
import com.gardetia.munja.core.ports.SlidesPlanOutcome
import com.gardetia.munja.core.ports.SlidesRefineOutcome
import com.gardetia.munja.core.session.Session
import com.gardetia.munja.core.slides.DeckScope
import com.gardetia.munja.core.slides.DeckSummary
import com.gardetia.munja.core.slides.DeckVersion
import com.gardetia.munja.core.slides.LessonShape
import com.gardetia.munja.core.slides.Slide
import com.gardetia.munja.core.slides.SlideAct
import com.gardetia.munja.core.slides.SlideBack
import com.gardetia.munja.core.slides.SlideBlock
import com.gardetia.munja.core.slides.SlideBlockType
import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.core.slides.SlideLanguage
import com.gardetia.munja.core.slides.SlidesLimits
import com.gardetia.munja.core.slides.SlidesPlanRequest
import com.gardetia.munja.core.slides.WorkOutItem
import com.gardetia.munja.core.slides.withRecomputedSpare
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * [SlidesApi] backed by canned sample decks. Each call waits a fixed time before answering,
 * and decks are kept in memory for the life of the instance.
 */
class SampleSlidesApi : SlidesApi {

    /** Guards [decks]. */
    private val gate = Mutex()
    /**
     * Maps a deck id to its latest stored deck and is only touched inside gate.withLock. Entries
     * are added by plan, get and duplicate and are rewritten by refine, retime, rename and edit;
     * only delete removes them.
     */
    private val decks = mutableMapOf<String, SlideDeck>()

    /**
     * Ignores the session and returns the curriculum shared with SampleNotesApi.
     */
    override suspend fun curriculum(session: Session): SlidesCurriculumOutcome {
        delay(CURRICULUM_DELAY_MS)
        return SlidesCurriculumOutcome.Ok(SampleNotesApi.SAMPLE_CURRICULUM)
    }

    override suspend fun plan(session: Session, request: SlidesPlanRequest): SlidesPlanOutcome {
        delay(PLAN_DELAY_MS)
        // Chapter wins over topic, and with neither the deck is titled NUTRITION_TITLE; for
        // example, a null chapter with topic "Light" gives "Light".
        val title = request.chapter ?: request.topic ?: NUTRITION_TITLE
        val subject = request.subject ?: SCIENCE
        // Every plan is built from the same anchor cards and stored under SAMPLE_DECK_ID, so a new
        // plan replaces the deck planned before it.
        val deck = deckFor(
            id = SAMPLE_DECK_ID,
            title = title,
            grade = request.grade,
            subject = subject,
            durationMinutes = request.durationMinutes,
            language = request.language,
            shape = request.shape,
            sourceNoteId = request.sourceNoteId,
        )
        // The full deck is stored before replying so that slide() can serve the faces for this id
        // afterwards.
        gate.withLock { decks[deck.id] = deck }
        // The reply carries the stubbed copy: card order and timings without faces.
        return SlidesPlanOutcome.Ok(deck.id, deck.stubbed())
    }

    override suspend fun slide(session: Session, deckId: String, index: Int): SlideOutcome {
        delay(SLIDE_DELAY_MS)
        // The lock is held only for the lookup; on a miss, the canned deck from complete serves
        // this call but is not stored.
        val deck = gate.withLock { decks[deckId] } ?: complete(deckId)
        // A null from slideAt becomes a Failure that quotes the requested index exactly as given.
        val slide = deck.slideAt(index)
            ?: return SlideOutcome.Failure("There is no card $index in this period")
        return SlideOutcome.Ok(slide)
    }

    override suspend fun refine(
        session: Session,
        deckId: String,
        scope: DeckScope,
        instruction: String,
    ): SlidesRefineOutcome {
        // The delay runs before the lock is taken, so a waiting caller does not hold gate.
        delay(REFINE_DELAY_MS)
        // withLock is inline, so the returns inside this block leave refine directly, and the lock
        // is released on the way out.
        return gate.withLock {
            // A deck missing from the map is rebuilt via complete and is written back only by
            // whichever branch below succeeds.
            val deck = decks[deckId] ?: complete(deckId)
            // Case-insensitive substring match, so "give them 2 MORE MINUTES" asks for the trade;
            // scope plays no part in this branch.
            val movesTime = TWO_MINUTE_TRIGGERS.any { instruction.contains(it, ignoreCase = true) }
            if (movesTime) {
                // +2 minutes on the activity, the optional card set aside (never deleted).
                val reply = tradeTwoMinutes(deck)
                    ?: return SlidesRefineOutcome.Failure("There is no optional card left to borrow from")
                // On the failure path above the map stays untouched; only a successful trade is
                // written back.
                decks[deckId] = reply.deck
                // The version returned is the one tradeTwoMinutes appended, which is last because
                // trimming drops versions from the front.
                return SlidesRefineOutcome.Ok(reply.deck, reply.deck.versions.last(), reply.message)
            }
            val target = when (scope) {
                is DeckScope.OneSlide -> "card ${scope.index + 1}"
                DeckScope.WholeDeck -> "the whole period"
            }
            // A generic nudge: no time change, no structural edit, but still one version appended.
            val version = DeckVersion(
                index = (deck.versions.lastOrNull()?.index ?: -1) + 1,
                label = "Another pass",
                createdAtMillis = SAMPLE_NOW,
            )
            // The new version's index is one past the last stored index, or 0 when there are none:
            // with versions 0, 1 and 2 it gets 3, and indexes keep rising after old versions are
            // trimmed.
            val updated = deck.withVersionAppended(version)
            decks[deckId] = updated
            return SlidesRefineOutcome.Ok(updated, version, "Done - I went over $target again.")
        }
    }

    override suspend fun retime(
        session: Session,
        deckId: String,
        durationMinutes: Int,
    ): SlidesRefineOutcome {
        delay(REFINE_DELAY_MS)
        return gate.withLock {
            // A deck missing from the map is rebuilt via complete, so an unknown id can still be
            // retimed.
            val deck = decks[deckId] ?: complete(deckId)
            // snapDuration maps the requested minutes onto a value SlidesLimits accepts; the
            // snapped value is what the label and the fallback message report.
            val snapped = SlidesLimits.snapDuration(durationMinutes)
            // Same staging, same chapter - only the fit moves. Versions survive.
            val replanned = deckFor(
                id = deck.id, title = deck.title, grade = deck.grade,
                subject = deck.subject ?: SCIENCE, durationMinutes = snapped, language = deck.language,
                shape = deck.shape, sourceNoteId = deck.sourceNoteId,
            ).copy(versions = deck.versions)
            // deckFor rebuilt the cards from ANCHOR_SLIDES, so earlier per-card seconds and aside
            // flags give way to the fresh fit. Only the deck's metadata and its versions carry
            // over, and the next index is counted from those carried versions.
            val version = DeckVersion(
                index = (replanned.versions.lastOrNull()?.index ?: -1) + 1,
                label = "Re-timed for $snapped minutes",
                createdAtMillis = SAMPLE_NOW,
            )
            val updated = replanned.withVersionAppended(version)
            decks[deckId] = updated
            // The fit's own note about dropped cards or spare minutes takes precedence over the
            // generic confirmation.
            val message = updated.planMessage ?: "Done - this period is $snapped minutes now."
            // As with plan, the reply is stubbed while the full re-timed deck stays stored.
            return SlidesRefineOutcome.Ok(updated.stubbed(), version, message)
        }
    }

    /**
     * Sets one card's seconds through edit; an index with no card leaves the deck unchanged and
     * still answers Ok.
     */
    override suspend fun seconds(session: Session, deckId: String, index: Int, seconds: Int): SlidesDeckOutcome =
        edit(deckId) { deck ->
            val slide = deck.slideAt(index) ?: return@edit deck
            // The requested seconds are first clamped to the range allowed for this card's block
            // type.
            val stretched = SlidesLimits.clampSeconds(seconds, slide.blockType)
            // This is the time left in the period once every other card's planned time is counted.
            // A 40-minute deck (2400 s) that plans 2200 s in total, with this card at 300 s,
            // leaves 2400 - 1900 = 500.
            val headroom = deck.durationMinutes * 60 - (deck.plannedSeconds - slide.plannedSeconds)
            // A card set aside keeps the clamped value as asked. Any other card is capped by the
            // headroom, but never below MIN_SLIDE_SECONDS even when the other cards already fill
            // the period; with headroom 500, a request of 600 becomes 500.
            val planned = if (slide.aside) stretched else minOf(stretched, headroom.coerceAtLeast(SlidesLimits.MIN_SLIDE_SECONDS))
            // Spare time is recomputed after the swap so that it reflects the new timing.
            deck.replacing(slide.copy(seconds = planned)).withRecomputedSpare()
        }

    override suspend fun aside(session: Session, deckId: String, index: Int, aside: Boolean): SlidesDeckOutcome =
        edit(deckId) { deck ->
            val slide = deck.slideAt(index) ?: return@edit deck
            // Only the aside flag changes, and spare is recomputed because cards set aside change
            // the planned total.
            deck.replacing(slide.copy(aside = aside)).withRecomputedSpare()
        }

    /**
     * Rebuilds the deck from complete(deckId), keeping the current title and the versions up to
     * versionIndex. Seconds, aside flags and duration go back to the canned plan, not to their
     * state at that version. With versions 0, 1 and 2, restoring 1 keeps 0 and 1; an index below
     * every stored one keeps only the first.
     */
    override suspend fun restore(session: Session, deckId: String, versionIndex: Int): SlidesDeckOutcome =
        edit(deckId) { deck ->
            // Rewind onto a canned copy of the deck, keeping the versions up to the chosen one.
            complete(deckId).let { target ->
                target.copy(title = deck.title, versions = deck.versions.takeWhile { it.index <= versionIndex }.ifEmpty { deck.versions.take(1) })
            }
        }

    override suspend fun list(session: Session): SlidesListOutcome {
        delay(LIST_DELAY_MS)
        // The library is fixed: planning, renaming, duplicating or deleting decks here never
        // changes this list.
        return SlidesListOutcome.Ok(SAMPLE_LIBRARY)
    }

    override suspend fun get(session: Session, deckId: String): SlidesDeckOutcome {
        delay(GET_DELAY_MS)
        val deck = gate.withLock {
            // On a miss, the canned deck is planned and stored, so later edits and slide calls
            // work on the same deck.
            decks.getOrElse(deckId) { complete(deckId).also { decks[deckId] = it } }
        }
        // Unlike plan and retime, get returns the deck with its faces.
        return SlidesDeckOutcome.Ok(deck)
    }

    override suspend fun rename(session: Session, deckId: String, title: String): SlidesAckOutcome {
        delay(ACK_DELAY_MS)
        // Renaming an id that is not stored writes nothing, yet the reply is still Ok.
        gate.withLock { decks[deckId]?.let { decks[deckId] = it.copy(title = title) } }
        return SlidesAckOutcome.Ok
    }

    override suspend fun delete(session: Session, deckId: String): SlidesAckOutcome {
        delay(ACK_DELAY_MS)
        // Removing an absent id does nothing, and the reply is Ok either way. A deleted library id
        // comes back later through get or edit, which rebuild it via complete.
        gate.withLock { decks.remove(deckId) }
        return SlidesAckOutcome.Ok
    }

    override suspend fun duplicate(session: Session, deckId: String, title: String?): SlidesDuplicateOutcome {
        delay(ACK_DELAY_MS)
        // The copy's id depends only on the source id: "sl-sample-acids" gives
        // "sl-sample-acids-copy".
        val newId = "$deckId-copy"
        gate.withLock {
            // A source that is not stored is planned via complete. The copy keeps the source's
            // slides and versions; only id and title change.
            val source = decks[deckId] ?: complete(deckId)
            // Without a given title, "Types of Angles" is copied as "Types of Angles (copy)".
            decks[newId] = source.copy(id = newId, title = title ?: "${source.title} (copy)")
        }
        return SlidesDuplicateOutcome.Ok(newId)
    }

    override suspend fun timings(session: Session, deckId: String, actualSeconds: List<Int>): SlidesAckOutcome {
        // The delay is kept so this call answers no faster than the other acknowledgements.
        delay(ACK_DELAY_MS)
        // The sample does not record timings.
        return SlidesAckOutcome.Ok
    }

    /** Applies [change] to the deck under the lock and stores the result. */
    private suspend fun edit(deckId: String, change: (SlideDeck) -> SlideDeck): SlidesDeckOutcome {
        // The delay happens outside the lock. change then runs inside it and cannot suspend, so no
        // other call can alter the deck between reading and storing.
        delay(EDIT_DELAY_MS)
        val updated = gate.withLock {
            // A missing deck is rebuilt via complete and stored with the change already applied.
            val deck = decks[deckId] ?: complete(deckId)
            change(deck).also { decks[deckId] = it }
        }
        return SlidesDeckOutcome.Ok(updated)
    }

    /**
     * The full deck behind an id: planned from its library entry when it is listed, else the
     * canned 40-minute nutrition sample.
     */
    private fun complete(deckId: String): SlideDeck {
        // Only the five SAMPLE_LIBRARY ids match. Any other id, including a "-copy" id, gets the
        // nutrition defaults, and the deck's own id becomes SAMPLE_DECK_ID.
        val summary = SAMPLE_LIBRARY.firstOrNull { it.id == deckId }
        // Subject, shape and source note are the same for every rebuilt deck; grade, minutes and
        // language come from the summary when one matches.
        return deckFor(
            id = summary?.id ?: SAMPLE_DECK_ID,
            title = summary?.title ?: NUTRITION_TITLE,
            grade = summary?.grade ?: 7,
            subject = SCIENCE,
            durationMinutes = summary?.durationMinutes ?: 40,
            language = summary?.language ?: SlideLanguage.English,
            shape = LessonShape.Balanced,
            sourceNoteId = null,
        )
    }

    companion object {
        /**
         * Every plan is stored under this id, and complete falls back to it.
         */
        const val SAMPLE_DECK_ID = "sl-sample-nutrition"

        /** The Marathi sample in the library. */
        const val MARATHI_DECK_ID = "sl-sample-marathi"

        /** The fixed clock all sample timestamps are read against. */
        const val SAMPLE_NOW = 1_756_200_000_000L

        /** Label of every planned deck's first version. */
        const val FIRST_VERSION_LABEL = "First plan"

        /** Label of the version a two-minute trade appends. */
        const val TRADE_VERSION_LABEL = "More time for the activity"

        /** Title of the canned English sample, and the fallback chapter. */
        const val NUTRITION_TITLE = "Nutrition in Plants"

        /** Title of the Marathi sample. */
        const val MARATHI_TITLE = "वनस्पतींमधील पोषण"

        /**
         * Per-call waits in milliseconds. refine and retime share the longest, and each wait is
         * awaited before any lock is taken.
         */
        const val CURRICULUM_DELAY_MS = 350L
        const val PLAN_DELAY_MS = 1200L
        const val SLIDE_DELAY_MS = 600L
        const val REFINE_DELAY_MS = 1800L
        const val EDIT_DELAY_MS = 250L
        const val LIST_DELAY_MS = 250L
        const val GET_DELAY_MS = 250L
        const val ACK_DELAY_MS = 200L

        /**
         * A day and an hour in milliseconds, used to back-date library entries and first versions
         * from SAMPLE_NOW.
         */
        private const val DAY = 86_400_000L
        private const val HOUR = 3_600_000L
        /**
         * Subject used whenever a request or a stored deck has none.
         */
        private const val SCIENCE = "Science"

        /** The decks listed in the sample library. */
        val SAMPLE_LIBRARY: List<DeckSummary> = listOf(
            DeckSummary(
                id = SAMPLE_DECK_ID,
                title = NUTRITION_TITLE,
                grade = 7,
                durationMinutes = 40,
                slideCount = 11,
                language = SlideLanguage.English,
                updatedAtMillis = SAMPLE_NOW - DAY,
            ),
            DeckSummary("sl-sample-acids", "Acids, Bases and Salts", 7, 45, 11, SlideLanguage.English, SAMPLE_NOW - 3 * DAY),
            DeckSummary(MARATHI_DECK_ID, MARATHI_TITLE, 7, 40, 11, SlideLanguage.Marathi, SAMPLE_NOW - 6 * DAY),
            DeckSummary("sl-sample-french", "The French Revolution", 9, 30, 8, SlideLanguage.English, SAMPLE_NOW - 9 * DAY),
            DeckSummary("sl-sample-angles", "Types of Angles", 6, 80, 11, SlideLanguage.English, SAMPLE_NOW - 14 * DAY),
        )

        /** Block types dropped first when a period is too short, in order. */
        private val COMPRESSION_ORDER = listOf(
            SlideBlockType.CompareTwo,
            SlideBlockType.BoardMoment,
            SlideBlockType.WorkOut,
            SlideBlockType.AskTheClass,
        )

        /** Block types that are never dropped. */
        private val PROTECTED = setOf(SlideBlockType.TitleCard, SlideBlockType.RecapTicks)

        /** Phrases in a refine instruction that ask for the two-minute trade. */
        val TWO_MINUTE_TRIGGERS = listOf("2 more minutes", "two more minutes", "set aside card 9")

        /** Plans a sample deck for the given chapter, period and language. */
        fun deckFor(
            id: String, title: String, grade: Int, subject: String, durationMinutes: Int,
            language: SlideLanguage, shape: LessonShape, sourceNoteId: String?,
        ): SlideDeck {
            // The clamped minutes, not the requested ones, become the deck's durationMinutes.
            val duration = SlidesLimits.clampDuration(durationMinutes)
            // Marathi decks differ only in the two translated blocks, so their timings and fitting
            // match the English deck.
            val cards = if (language == SlideLanguage.Marathi) marathi(ANCHOR_SLIDES) else ANCHOR_SLIDES
            val fitted = fitToPeriod(cards, duration)
            // A freshly planned deck starts with one version, index 0, and its chapter equals its
            // title.
            return SlideDeck(
                id = id,
                title = title,
                grade = grade,
                subject = subject,
                chapter = title,
                language = language,
                shape = shape,
                durationMinutes = duration,
                spareSeconds = fitted.spareSeconds,
                sourceNoteId = sourceNoteId,
                slides = fitted.slides,
                versions = listOf(
                    DeckVersion(index = 0, label = FIRST_VERSION_LABEL, createdAtMillis = SAMPLE_NOW - HOUR),
                ),
                planMessage = fitted.message,
                createdAtMillis = SAMPLE_NOW - HOUR,
                updatedAtMillis = SAMPLE_NOW,
            )
        }

        /** Fits [all] into a period of [durationMinutes]. */
        fun fitToPeriod(all: List<Slide>, durationMinutes: Int): Fitted {
            // The duration is clamped again here, so direct callers get the same limits as
            // deckFor.
            val duration = SlidesLimits.clampDuration(durationMinutes)
            val budget = duration * 60
            // The hard cap keeps two minutes free. A 40-minute budget of 2400 s caps the cards at
            // 2280 s, which is exactly the anchor total, so only the card-count limit could cause
            // a drop there.
            val hardCap = budget - 120
            val cards = all.toMutableList()
            val dropped = mutableListOf<SlideBlockType>()

            // Over means more seconds than hardCap or more cards than maxSlides allows for the
            // period; every loop below re-checks this after each change.
            fun isOver(): Boolean = cards.sumOf { it.seconds } > hardCap || cards.size > SlidesLimits.maxSlides(duration)

            // Pass 1: drop from each priority type, last occurrence first, keeping one AskTheClass.
            for (type in COMPRESSION_ORDER) {
                // For a 30-minute period (budget 1800, cap 1680), the anchor total of 2280 loses
                // the comparison card (down to 2100), the board copy (1920) and the last WorkOut
                // card, the quick check (1680); if maxSlides allows eight cards, nothing more is
                // dropped.
                while (isOver()) {
                    // Positions are recomputed each round because removeAt shifts every later
                    // card.
                    val occurrences = cards.indices.filter { cards[it].blockType == type }
                    val keep = if (type == SlideBlockType.AskTheClass) 1 else 0
                    // break moves on to the next type once nothing removable of this type is left;
                    // the anchor deck has a single AskTheClass card, so this pass keeps it.
                    if (occurrences.size <= keep) break
                    cards.removeAt(occurrences.last())
                    // Every removal is recorded for the message, and repeats are collapsed later.
                    dropped += type
                }
            }

            // Pass 2: shrink every card proportionally to the hard cap.
            if (cards.sumOf { it.seconds } > hardCap && cards.isNotEmpty()) {
                // For example, 2000 s against a 1680 s cap gives a ratio of 0.84, so a 300 s card
                // becomes 252 s before clamping.
                val ratio = hardCap.toDouble() / cards.sumOf { it.seconds }
                for (i in cards.indices) {
                    val slide = cards[i]
                    // clampSeconds can lift rounded values back up to a block's minimum, so the
                    // total may still exceed the cap, and pass 3 handles that.
                    cards[i] = slide.copy(
                        seconds = SlidesLimits.clampSeconds(Math.round(slide.seconds * ratio).toInt(), slide.blockType),
                    )
                }
            }

            // Pass 3: remove the largest unprotected card until the period fits.
            while (isOver() && cards.isNotEmpty()) {
                // Picks the longest unprotected card, the first one on a tie; the loop ends once
                // only TitleCard and RecapTicks cards remain.
                val victim = cards.filterNot { it.blockType in PROTECTED }.maxByOrNull { it.seconds }
                    ?: break
                // The victim is found by its index from before renumbering, which is still unique
                // among the kept cards.
                cards.removeAt(cards.indexOfFirst { it.index == victim.index })
                dropped += victim.blockType
            }

            // Pass 4: too much slack - lengthen Try, then Check, then Hook cards (up to double).
            var grew = false
            // Spare here counts raw seconds; the spare that gets reported is recomputed from
            // plannedSeconds after renumbering.
            var spare = budget - cards.sumOf { it.seconds }
            if (spare > SlidesLimits.targetSpareSeconds(duration)) {
                // The excess is the time beyond the target spare. It is handed out act by act, and
                // within each act to cards in deck order.
                var excess = budget - cards.sumOf { it.seconds } - SlidesLimits.targetSpareSeconds(duration)
                for (act in listOf(SlideAct.Try, SlideAct.Check, SlideAct.Hook)) {
                    for (i in cards.indices) {
                        // This break only ends the scan of the current act; the later acts then
                        // stop at their first card.
                        if (excess <= 0) break
                        val slide = cards[i]
                        if (slide.act != act) continue
                        // A card can grow to its block type's maximum or to twice its current
                        // seconds, whichever is lower: a 180 s card whose block maximum is at
                        // least 360 s can reach 360 s.
                        val cap = minOf(SlidesLimits.maxSecondsFor(slide.blockType), slide.seconds * 2)
                        // Growth never exceeds the excess still left, so the total stops at the
                        // target spare.
                        val grow = minOf(cap - slide.seconds, excess)
                        if (grow > 0) {
                            cards[i] = slide.copy(seconds = slide.seconds + grow)
                            excess -= grow
                            grew = true
                        }
                    }
                }
            }

            // A paired follower must be the card physically after its leader; then renumber.
            val adjusted = cards.mapIndexed { i, slide ->
                val next = cards.getOrNull(i + 1)
                // A pairing survives only when its follower was kept directly after its leader.
                // The check uses the original indexes, so it must run before the renumbering; if
                // card 2 were dropped, card 1 would lose its pairing.
                slide.copy(pairedWithNext = slide.pairedWithNext && next != null && next.index == slide.index + 1)
            }.mapIndexed { i, slide -> slide.copy(index = i) }

            // Spare counts plannedSeconds and is floored at 0 when the plan is overfull.
            spare = (budget - adjusted.sumOf { it.plannedSeconds }).coerceAtLeast(0)

            // Drops take precedence over growth in the message; with neither, the deck carries no
            // plan message.
            val message = when {
                // Nicknames are deduplicated, so two dropped WorkOut cards appear once as "a
                // practice card".
                dropped.isNotEmpty() ->
                    "A $duration-minute period cannot hold everything - I left out " +
                        humanList(dropped.map { it.nickname() }.distinct()) + "."
                // After growth, spare of more than six minutes is reported in whole minutes: 420 s
                // gives 7.
                grew && spare > 360 -> {
                    val spareMin = spare / 60
                    "This topic does not need all $duration minutes - $spareMin of them are spare."
                }
                grew ->
                    "You have $duration minutes, so the practice cards get the extra time."
                else -> null
            }
            // The note is cut by SlidesLimits.clip to MAX_PLAN_MESSAGE before it is stored on the
            // deck.
            return Fitted(adjusted, spare, message?.let { SlidesLimits.clip(it, SlidesLimits.MAX_PLAN_MESSAGE) })
        }

        /**
         * Gives each block type the phrase used when naming dropped cards in the plan message.
         */
        private fun SlideBlockType.nickname(): String = when (this) {
            SlideBlockType.AskTheClass -> "the second question"
            SlideBlockType.WorkOut -> "a practice card"
            SlideBlockType.BoardMoment -> "the board copy"
            SlideBlockType.CompareTwo -> "the comparison card"
            SlideBlockType.BigIdea -> "the big idea"
            SlideBlockType.WordEquation -> "the word equation"
            SlideBlockType.LabelledFigure -> "the leaf diagram"
            SlideBlockType.ActivityCard -> "the pairs activity"
            SlideBlockType.TitleCard -> "the title card"
            SlideBlockType.RecapTicks -> "the recap"
        }

        /**
         * Joins with commas and a final "and": ["x", "y", "z"] gives "x, y and z", one part is
         * returned as it is, and an empty list gives "".
         */
        private fun humanList(parts: List<String>): String = when (parts.size) {
            0 -> ""
            1 -> parts[0]
            else -> parts.dropLast(1).joinToString(", ") + " and " + parts.last()
        }

        /** The anchor cards with the big idea and the word equation in Marathi; the rest stays English. */
        private fun marathi(slides: List<Slide>): List<Slide> = slides.map { slide ->
            val block = when (slide.blockType) {
                // Only these two block types are replaced; titles, backs and cues keep their
                // English text.
                SlideBlockType.BigIdea -> SlideBlock.BigIdea(
                    "वनस्पती स्वतःचे अन्न स्वतः तयार करतात.",
                    "AUTOTROPHS",
                )
                SlideBlockType.WordEquation -> SlideBlock.WordEquation(
                    "कार्बन डायऑक्साइड + पाणी",
                    "ग्लुकोज + ऑक्सिजन",
                    "सूर्यप्रकाश · हरितद्रव्य",
                )
                else -> return@map slide
            }
            // Cards of other types left earlier through return@map, unchanged.
            slide.copy(block = block)
        }

        /**
         * Two more minutes on the first active pairs activity, paid for by setting the last
         * optional card aside. Returns null when either card is missing.
         */
        fun tradeTwoMinutes(deck: SlideDeck): Trade? {
            // Takes the first ActivityCard not already set aside, which in the anchor deck is
            // index 6.
            val activity = deck.slides.firstOrNull { it.blockType == SlideBlockType.ActivityCard && !it.aside }
                ?: return null
            // Takes the last optional card not yet set aside. In the anchor deck only index 8, the
            // comparison card, is optional, and the reply reports it as card 9, matching one of
            // the trigger phrases.
            val optional = deck.slides.lastOrNull { it.optional && !it.aside } ?: return null
            // Two minutes are added and the result is clamped to the block's range: 360 s becomes
            // 480 s if the clamp allows it.
            val stretched = activity.copy(
                seconds = SlidesLimits.clampSeconds(activity.seconds + 120, activity.blockType),
            )
            // Both cards are swapped in by index, spare is recomputed, and a version is appended
            // one index past the last.
            val updated = deck.replacing(stretched)
                .replacing(optional.copy(aside = true))
                .withRecomputedSpare()
                .withVersionAppended(
                    DeckVersion(
                        index = (deck.versions.lastOrNull()?.index ?: -1) + 1,
                        label = TRADE_VERSION_LABEL,
                        createdAtMillis = SAMPLE_NOW,
                    ),
                )
            // The card number is one-based; the minutes and spare minutes are read from the
            // stretched card and the updated deck.
            val message = "The pairs activity has ${stretched.minutes} minutes now. Card ${optional.index + 1} " +
                "is set aside, not deleted - one tap brings it back. Spare is ${updated.spareMinutes} " +
                "minutes; everything still ends at the bell."
            // The caller stores the deck and shows the message; a null return earlier means
            // neither card could be found.
            return Trade(updated, message)
        }

        /** The deck with every card's face cleared, as a plan reply carries it. */
        private fun SlideDeck.stubbed(): SlideDeck =
            copy(slides = slides.map { it.copy(ready = false, block = null) })

        /** The deck with the card at [slide]'s index swapped for [slide]. */
        private fun SlideDeck.replacing(slide: Slide): SlideDeck =
            copy(slides = slides.map { if (it.index == slide.index) slide else it })

        /** Appends [version], keeping only the last eight, and stamps the deck as updated. */
        private fun SlideDeck.withVersionAppended(version: DeckVersion): SlideDeck =
            copy(versions = (versions + version).takeLast(SlidesLimits.MAX_VERSIONS), updatedAtMillis = SAMPLE_NOW)

        /** The deck after a two-minute trade, and the reply to show the teacher. */
        data class Trade(val deck: SlideDeck, val message: String)

        /** The fitted plan: the cards kept, the spare seconds, and a note when the plan had to change. */
        data class Fitted(val slides: List<Slide>, val spareSeconds: Int, val message: String?)

        /** The eleven cards of the canned nutrition lesson. */
        val ANCHOR_SLIDES: List<Slide> = listOf(
            Slide(
                index = 0, act = SlideAct.Hook, blockType = SlideBlockType.TitleCard,
                title = NUTRITION_TITLE, seconds = 120,
                block = SlideBlock.TitleCard(NUTRITION_TITLE, "Where does a plant's food come from?"),
                back = SlideBack(
                    "Where does a plant's food come from?",
                    "Let them settle. The two settling minutes are already in this card.",
                    "Most of the room will think soil. Do not correct it yet.",
                ),
                ready = true,
                cue = "Settling time is inside this card. Begin when the room is quiet.",
            ),
            Slide(
                index = 1, act = SlideAct.Hook, blockType = SlideBlockType.AskTheClass,
                title = "What did the neem tree eat?", seconds = 180, pairedWithNext = true,
                block = SlideBlock.AskTheClass("What did the neem tree outside eat today?", "Hands up · 3 answers"),
                back = SlideBack(
                    "What did the neem tree outside eat today?",
                    "Take three answers. Do not judge any of them yet.",
                    "Soil, water and sunlight all come up. Keep them where the class can see.",
                ),
                ready = true,
                cue = "Expect: sunlight, water, air. Push for 'chlorophyll'.",
            ),
            Slide(
                index = 2, act = SlideAct.Hook, blockType = SlideBlockType.BigIdea,
                title = "Plants make their own food", seconds = 60,
                block = SlideBlock.BigIdea("Plants make their own food.", "AUTOTROPHS"),
                back = SlideBack(
                    "So who was right?",
                    "Show this only after all three answers are in.",
                    "Say autotroph twice. It is the exam word.",
                ),
                ready = true,
                cue = "This is the answer to card 2. Say it slowly.",
            ),
            Slide(
                index = 3, act = SlideAct.Teach, blockType = SlideBlockType.LabelledFigure,
                title = "Inside a leaf", seconds = 300,
                block = SlideBlock.LabelledFigure(
                    figure = FigureShape.OrganicBlob,
                    caption = "A leaf, cut across.",
                    labels = listOf(
                        FigureLabel("Cuticle", "the waxy skin", side = LabelSide.Top),
                        FigureLabel("Chlorophyll", "traps the sunlight", side = LabelSide.Left),
                        FigureLabel("Vein", "brings water up", side = LabelSide.Right),
                        FigureLabel("Stomata", "let the air in", side = LabelSide.Bottom),
                    ),
                ),
                back = SlideBack(
                    "What do you think is inside a leaf?",
                    "Reveal one label per tap. Wait for a guess first.",
                    "Many will say food comes from the soil - card 10 settles it, don't correct here.",
                ),
                ready = true,
                cue = "One label per tap. Let them guess before each one.",
            ),
            Slide(
                index = 4, act = SlideAct.Teach, blockType = SlideBlockType.WordEquation,
                title = "The word equation", seconds = 240,
                block = SlideBlock.WordEquation(
                    left = "carbon dioxide + water",
                    right = "glucose + oxygen",
                    condition = "sunlight · chlorophyll",
                ),
                back = SlideBack(
                    "Which two go in, and which two come out?",
                    "Point at each side. Then say the whole thing as one sentence.",
                    "Some read the arrow backwards. Read it left to right with them.",
                ),
                ready = true,
                cue = "Both sides out loud, then the two words above the arrow.",
            ),
            Slide(
                index = 5, act = SlideAct.Teach, blockType = SlideBlockType.BoardMoment,
                title = "Copy the equation", seconds = 180,
                block = SlideBlock.BoardMoment(
                    boardText = "carbon dioxide + water --(sunlight · chlorophyll)--> glucose + oxygen",
                    instruction = "Copy this into your notebook",
                ),
                back = SlideBack(
                    "Any spelling you are unsure of?",
                    "Walk the rows while they write. Three minutes, no more.",
                    "Check the arrow and the two words above it get copied too.",
                ),
                ready = true,
                cue = "Walk the rows. Stop at three minutes.",
            ),
            Slide(
                index = 6, act = SlideAct.Try, blockType = SlideBlockType.ActivityCard,
                title = "In pairs: draw a leaf", seconds = 360,
                block = SlideBlock.ActivityCard(
                    "In pairs - draw a leaf and label it",
                    listOf("pencil", "notebook"),
                    "In pairs",
                    300,
                ),
                back = SlideBack(
                    "How many labels can your pair agree on?",
                    "Iodine on Monday if you can get it; today drawing is enough.",
                    "Say 'starch' twice - it's the exam word.",
                ),
                ready = true,
                cue = "Tap the timer once every pair has a pencil.",
            ),
            Slide(
                index = 7, act = SlideAct.Try, blockType = SlideBlockType.WorkOut,
                title = "Try these two", seconds = 180,
                block = SlideBlock.WorkOut(
                    "Try these two",
                    listOf(
                        WorkOutItem("Name the gas a leaf takes in.", "Carbon dioxide"),
                        WorkOutItem("Name the gas a leaf gives out.", "Oxygen"),
                    ),
                ),
                back = SlideBack(
                    "Who will read the first one out?",
                    "Reveal each answer only after a pair has said theirs.",
                    "The two gases get swapped. Make them say which one goes in.",
                ),
                ready = true,
                cue = "Answers appear on tap. Take a hand first.",
            ),
            Slide(
                index = 8, act = SlideAct.Check, blockType = SlideBlockType.CompareTwo,
                title = "Plants that eat differently", seconds = 180,
                block = SlideBlock.CompareTwo(
                    listOf(
                        ComparisonCard("Cuscuta · अमरवेल", CardMotif.Plant, listOf("A yellow thread that coils around a host.", "It takes ready-made food.")),
                        ComparisonCard("Pitcher plant", CardMotif.Flask, listOf("A leaf shaped like a jug.", "Insects slip in and are digested.")),
                    ),
                ),
                back = SlideBack(
                    "Is a pitcher plant still a plant?",
                    "Only if the clock allows. This card is the optional one.",
                    "They will call Cuscuta a parasite - accept it, it is the right word.",
                ),
                ready = true,
                cue = "Optional. Drop it if the leaf ran long.",
                optional = true,
            ),
            Slide(
                index = 9, act = SlideAct.Check, blockType = SlideBlockType.WorkOut,
                title = "Quick check", seconds = 240,
                block = SlideBlock.WorkOut(
                    "Quick check",
                    listOf(
                        WorkOutItem("Where does a plant's food come from?", "It makes it in its leaves."),
                        WorkOutItem("Which part traps the sunlight?", "Chlorophyll"),
                        WorkOutItem("Where do the gases go in and out?", "The stomata"),
                    ),
                ),
                back = SlideBack(
                    "Three questions - one each, no shouting out.",
                    "Reveal each answer after a different pupil has answered.",
                    "This is where the soil answer from card 1 gets settled.",
                ),
                ready = true,
                cue = "One pupil per question. Settle the soil idea here.",
            ),
            Slide(
                index = 10, act = SlideAct.Wrap, blockType = SlideBlockType.RecapTicks,
                title = "What we learned", seconds = 240,
                block = SlideBlock.RecapTicks(
                    items = listOf(
                        "Plants make their own food.",
                        "Chlorophyll traps the sunlight.",
                        "Carbon dioxide and water go in.",
                        "Glucose and oxygen come out.",
                    ),
                    homework = "Q1-3, page 12. Bring one leaf tomorrow.",
                    teaser = "Next: what animals do instead.",
                ),
                back = SlideBack(
                    "Which one would you explain to someone at home?",
                    "Tick them off one at a time. Read the homework aloud.",
                    "Write the homework on the board too - not everyone copies from a screen.",
                ),
                ready = true,
                cue = "Read the homework aloud before the bell.",
            ),
        )
    }
}
