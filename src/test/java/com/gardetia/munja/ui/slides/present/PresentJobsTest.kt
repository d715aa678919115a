/*
 * Runs the teacher shell's present and rehearse stages over a board holding a generated deck, and
 * drives them by touch, swipe and tap. Assertions read the stage's visible text. Stored state is
 * checked through PresentPrefs in the app's files folder, keyed by the session's student id, which
 * is the same store the stages use. The print shadow's job list is shared with SlidesShareTest and
 * is cleared before jobs are counted. Every step waits through the kit's await, because the view
 * model's results arrive on the main looper.
 */
package com.gardetia.munja.ui.slides.present

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ApplicationProvider
import com.gardetia.munja.core.slides.SlideBlock
import com.gardetia.munja.core.slides.SlidesLimits
import com.gardetia.munja.testing.RegisterComposeHost
import com.gardetia.munja.ui.slides.ShadowPdfDocument
import com.gardetia.munja.ui.slides.ShadowPrints
import com.gardetia.munja.ui.slides.SlidesScreenKit
import com.gardetia.munja.ui.slides.SlidesStages
import com.gardetia.munja.ui.slides.SlidesViewModel
import com.gardetia.munja.ui.teacher.presentStage
import com.gardetia.munja.ui.teacher.rehearseStage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Present, rehearse and the after-the-bell report, as the teacher shell's stages host them over the board. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land", shadows = [ShadowPdfDocument::class, ShadowPrints::class])
class PresentJobsTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(RegisterComposeHost()).around(compose)

    /**
     * Matches substrings, so a counter such as "2 / 9" is found inside longer text.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** The board with the stages TeacherShell builds, a deck on it. */
    private fun board(topic: String): SlidesScreenKit = SlidesScreenKit(compose).also { kit ->
        kit.open(SlidesStages(presentStage(kit.session, kit.vm), rehearseStage(kit.session, kit.vm)))
        // Returns only once the deck is on the board, so each test starts with an open deck.
        kit.deck(topic)
    }

    /**
     * The presenter stage is the only dialog; onNode fails if none or several are present.
     */
    private val stage get() = compose.onNode(isDialog())

    /** Taps the presenter's stage at mid-height, a fraction [x] of its width across. */
    private fun touch(x: Float) = stage.performTouchInput { click(Offset(width * x, height * 0.5f)) }

    /**
     * Limits matching to nodes inside the stage, so the board's buttons behind it are not counted.
     */
    private fun inStage(matcher: SemanticsMatcher) = compose.onAllNodes(matcher and hasAnyAncestor(isDialog()))

    /**
     * The same file store the stages read and write, so the test can check what they saved.
     */
    private fun prefs(kit: SlidesScreenKit) = PresentPrefs(ApplicationProvider.getApplicationContext<android.app.Application>().filesDir, kit.session.studentId)

    @Test
    fun presentsFromThePillPagingPeekingJumpingTimingTheActivityAndHidingThePaceLine() {
        val kit = board("Friction")
        val deck = kit.state.openDeck!!
        // The counter counts only living slides, not every slide in the deck.
        val cards = deck.livingSlides.size
        kit.tap("Present")
        kit.await { shown("1 / $cards") }
        // A tap in the right tenth pages forward, and one in the left tenth pages back.
        touch(0.9f)
        kit.await { shown("2 / $cards") }
        touch(0.1f)
        kit.await { shown("1 / $cards") }
        // Swipes page the same way: left for forward, right for back.
        stage.performTouchInput { swipeLeft() }
        kit.await { shown("2 / $cards") }
        stage.performTouchInput { swipeRight() }
        kit.await { shown("1 / $cards") }
        // a long press peeks at the card's cue
        stage.performTouchInput { longClick(Offset(width * 0.8f, height * 0.5f)) }
        kit.await { shown(deck.livingSlides[0].cue) }

        // the centre opens the jump strip; a card there is jumped to
        val activity = deck.livingSlides.indexOfFirst { it.block is SlideBlock.ActivityCard }
        // A tap in the centre opens the jump strip, whose line shows the minutes left and the card
        // count.
        touch(0.5f)
        kit.await { shown("minutes left · $cards cards") }
        // Takes the last node with that number, which is the strip's entry for the activity card.
        kit.tap("${activity + 1}", -1)
        kit.await { shown("${activity + 1} / $cards") && !shown("minutes left") }
        // the activity's timer starts on a tap over it, and its tap target goes
        val taps = inStage(hasClickAction()).fetchSemanticsNodes()
        // Before the timer starts, the stage has two tappables: the activity's tap target and the
        // pause pill.
        assertEquals(2, taps.size) // and the pause pill
        // The tappable lowest on the screen is the activity's target, so this tap starts its
        // timer.
        inStage(hasClickAction())[taps.indices.maxBy { taps[it].boundsInRoot.top }].performClick()
        // Once the timer runs, only the pause pill can be tapped.
        kit.await { inStage(hasClickAction()).fetchSemanticsNodes().size == 1 }

        touch(0.5f)
        kit.tap("Hide the pace line")
        // Waits until both the button's text and the stored preference show the pace line hidden;
        // the preference read is a suspend call.
        kit.await { shown("Show the pace line") && runBlocking { prefs(kit).hidePaceBand() } }
    }

    @Test
    fun theJumpStripOffersATrimThenSetsACardAsideAndBringsItBack() {
        val kit = board("Magnets")
        val long = kit.state.openDeck!!.livingSlides[1]
        // Stretching the second living card to 480 s makes the deck overrun, so PresentRun offers
        // a trim.
        kit.vm.setSeconds(long.index, 480)
        kit.await { kit.state.openDeck!!.slideAt(long.index)!!.seconds == 480 }
        val deck = kit.state.openDeck!!
        // The expected texts come from PresentRun, computed from the same deck the strip shows.
        val run = PresentRun.of(deck)
        val trim = run.trimCandidate!!
        kit.tap("Present")
        touch(0.5f)
        kit.await { shown("Running ${run.overrunMinutes} min over.") }
        kit.tap("Set aside ${trim.title} · saves ${trim.savesMinutes}")
        // Setting aside edits the deck on the board and posts a notice; the test waits for both.
        kit.await { kit.state.openDeck!!.slideAt(trim.index)!!.aside && kit.vm.notice.value != null }
        // answered once, the trim is not offered again; the aside card waits at the strip's end
        touch(0.5f)
        kit.await { shown("1 set aside") }
        // The overrun line does not come back after the trim has been answered.
        assertTrue(!shown("min over."))
        // Tapping the aside card at the strip's end brings it back, and the "set aside" text goes.
        kit.tap("set aside")
        kit.await { !kit.state.openDeck!!.slideAt(trim.index)!!.aside && !shown("set aside") }
    }

    @Test
    fun pausingKeepsTheClockThenStopsAndTheSameDaysRehearsalCarriesOn() {
        val kit = board("Volcanoes")
        val deck = kit.state.openDeck!!
        val cards = deck.livingSlides.size
        kit.tap("Present")
        kit.await { shown("1 / $cards") }
        touch(0.9f)
        kit.await { shown("2 / $cards") }
        touch(0.9f)
        kit.await { shown("3 / $cards") }
        // The pause pill is the first tappable inside the stage.
        val pause = { inStage(hasClickAction())[0].performClick() }
        pause()
        kit.await { shown("Pause the period?") }
        // Keeping the clock running only closes the question; the presenter stays open.
        kit.tap("Keep the clock running")
        kit.await { !shown("Pause the period?") }
        pause()
        // Stopping saves a resume point at card 3 and opens the after-the-bell report.
        kit.tap("Stop and save where I am")
        kit.await { shown("You finished at") }
        // Declining the report returns to the board.
        kit.tap("Not today")
        kit.await { !shown("You finished at") && kit.board }

        kit.tap("Rehearse")
        // A point saved earlier the same day is offered when rehearsal starts.
        kit.await { shown("Carry on from card 3") }
        kit.tap("Carry on from card 3")
        kit.await { shown("3 / $cards") }
        // a point saved on another day is not offered
        val marker = runBlocking { prefs(kit).loadResume(deck.id) }!!
        // Moving the saved time back by 86,400,000 ms, one day, makes loadResume return null.
        runBlocking { prefs(kit).saveResume(marker.copy(savedAtMillis = marker.savedAtMillis - 86_400_000L)) }
        assertEquals(null, runBlocking { prefs(kit).loadResume(deck.id) })
    }

    @Test
    fun rehearsalFlipsCardsPrintsThePlanAndStartsFresh() {
        val kit = board("Seasons")
        val deck = kit.state.openDeck!!
        kit.tap("Rehearse")
        kit.await { shown("Card 1 · ") }
        // Tapping the first card flips it: its "Card 1 · " text goes while card 2's remains.
        compose.onAllNodesWithText("Card 1 · ", substring = true)[0].performClick()
        kit.await { !shown("Card 1 · ") && shown("Card 2 · ") }
        // "Fronts" turns every card to its front, and "Backs" turns them all back.
        kit.tap("Fronts")
        kit.await { !shown("Card 2 · ") }
        kit.tap("Backs")
        kit.await { shown("Card 1 · ") && shown("Card 2 · ") }
        // Jobs from earlier tests are cleared so that exactly one new job is counted.
        ShadowPrints.jobs.clear()
        kit.tap("Print my lesson plan (A4)")
        kit.await { ShadowPrints.jobs.size == 1 }
        // Starting the period from rehearsal opens the presenter at card 1.
        kit.tap("Start the period")
        kit.await { shown("1 / ${deck.livingSlides.size}") }
    }

    @Test
    fun fromTheProjectorRowToTheAfterReportWhoseTimingsTheBoardSaves() {
        val kit = board("Rivers")
        val deck = kit.state.openDeck!!
        // The projector row sits in the same share menu, behind the second 44 dp icon.
        kit.tapIcon(44, 1)
        kit.tap("Show on the projector")
        kit.await { shown("1 / ${deck.livingSlides.size}") }
        // the period's clock runs on the wall clock: a second on the first card, then on
        Thread.sleep(1_100)
        compose.mainClock.advanceTimeBy(500)
        touch(0.9f)
        touch(0.5f)
        kit.tap("End the period")
        kit.await { shown("You finished at") }
        // The planned minutes are the living slides' seconds turned into minutes by
        // SlidesLimits.toMinutes.
        assertTrue(shown("Planned ${SlidesLimits.toMinutes(deck.livingSlides.sumOf { it.seconds })} min"))
        kit.tap("Save these timings")
        kit.await { kit.state.timingsSaved }
        assertTrue(kit.state.actualSeconds[0] >= 1)
        // The saved timings hold one entry per slide in the deck, not one per living slide.
        assertEquals(deck.slides.size, kit.state.actualSeconds.size)
        // Waits for both the view model's saved notice and the report's confirmation line.
        kit.await { shown(SlidesViewModel.TIMINGS_SAVED_NOTICE) && shown("I'll use these minutes next time.") }
        kit.tap("Done")
        kit.await { !shown("You finished at") && kit.board }
    }
}
