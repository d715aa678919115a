/*
 * Exercises the slides board through SlidesScreenKit under Robolectric at 1280x800 landscape. Each
 * test opens the kit, makes a deck from a topic with kit.deck, then taps cards, icons and menus
 * and checks kit.state. Changes sent to the assistant are checked two ways: through asks, the
 * teacher's lines in the transcript, and through kit.landed, which is given a running count.
 * settled then waits until updatedSlides is empty and the Polishing drawer has closed, and only
 * then does the test start the next change.
 */
package com.gardetia.munja.ui.slides

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.espresso.Espresso.pressBack
import com.gardetia.munja.core.slides.SlidesStatus
import com.gardetia.munja.testing.RegisterComposeHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class SlidesBoardTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(RegisterComposeHost()).around(compose)

    /**
     * Returns true when at least one node contains the text as a substring, without asserting
     * anything, so it can sit inside await conditions.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Lists the texts the teacher sent, in order, taken from the transcript.
     */
    private fun SlidesScreenKit.asks() = state.transcript.filter { it.fromTeacher }.map { it.text }

    /** Waits for a landed change's rings to clear; by then the polish drawer has folded away. */
    private fun SlidesScreenKit.settled() = await { board && state.updatedSlides.isEmpty() && !shown("Polishing:") }

    /** Taps the thumbnail above a card's title: on the selected card that opens the card view. */
    private fun thumbnailOf(title: String) = compose.onAllNodesWithText(title, useUnmergedTree = true)[0]
        .performTouchInput { click(Offset(centerX, -40.dp.toPx())) }

    @Test
    fun showsTheGridAndStripChangesCardMinutesAddsACardAndGoesBackToTheDesk() {
        val kit = SlidesScreenKit(compose).open()
        val deck = kit.deck("Friction")
        // The last card's title, the period length and the strip readout must all be on screen
        // together.
        assertTrue(shown(deck.livingSlides.last().title) && shown("${deck.durationMinutes}-minute period") && shown(stripReadout(deck)))
        val first = deck.livingSlides.first()
        kit.tap(minutesLabel(first.minutes, deck.language))
        kit.await { shown("How long is card 1?") }
        // This icon is expected to add 60 seconds to card 1: for example, 300 seconds becomes 360.
        kit.tapIcon(52, 1)
        kit.await { kit.state.openDeck!!.slideAt(first.index)!!.seconds == first.seconds + 60 }
        kit.tap("Done")
        kit.tap("Add a card")
        kit.landed(1)
        // Adding a card is the first change of the run and must send ADD_CARD_ASK as the only
        // teacher line.
        assertEquals(listOf(ADD_CARD_ASK), kit.asks())
        kit.settled()
        kit.tapIcon(44)
        kit.await { kit.state.status == SlidesStatus.Desk }
    }

    @Test
    fun runsEveryCardMenuAction() {
        val kit = SlidesScreenKit(compose).open()
        val deck = kit.deck("Magnets")
        // Reads the title of the card at index 1 from openDeck on every call, because the deck
        // changes after each action.
        fun menu(row: String) {
            kit.tap(kit.state.openDeck!!.slideAt(1)!!.title)
            kit.tapIcon(28)
            kit.tap(row)
        }
        // card is captured before any change is made, and the expected asks are built from that
        // snapshot.
        val card = deck.slideAt(1)!!
        menu("Duplicate")
        kit.landed(1)
        menu("Move to...")
        kit.tap("1", -1)
        kit.landed(2)
        menu("Make optional")
        kit.landed(3)
        menu("Remove from the period")
        kit.landed(4)
        // The four menu actions each send one ask, in the order they were chosen.
        assertEquals(listOf(CardMenuAsks.duplicate(card), CardMenuAsks.moveTo(card, 1), CardMenuAsks.makeOptional(card), CardMenuAsks.remove(card)), kit.asks())
        kit.settled()
        menu("Set aside")
        // Set aside and Bring back are checked only through the card's aside flag, not through
        // asks.
        kit.await { kit.state.openDeck!!.slideAt(1)!!.aside }
        kit.tap("Bring back")
        kit.await { !kit.state.openDeck!!.slideAt(1)!!.aside }
        // Opening the menu again before the drawer folds would race the landed change.
        kit.settled() // the landed change folds the drawer away: wait for that before opening it
        menu("Polish this card")
        kit.await { shown("Polishing:") && shown("Card 2") && shown("Change this card...") }
    }

    @Test
    fun viewsACardWithTheRailTheArrowsAndBackToAllCardsAndTheDesk() {
        val kit = SlidesScreenKit(compose).open()
        val deck = kit.deck("Rivers")
        val count = deck.livingSlides.size
        kit.tap(deck.livingSlides[1].title)
        // Selecting the card first is needed, because only on the selected card does the thumbnail
        // open the card view.
        thumbnailOf(deck.livingSlides[1].title)
        kit.await { shown("Card 2 of $count") }
        kit.tapIcon(48, 1)
        kit.await { shown("Card 3 of $count") }
        kit.tapIcon(48, 0)
        kit.await { shown("Card 2 of $count") }
        // The height passed is 108 × 9 / 16 + 6 = 66.75, and the fourth card's thumbnail is the
        // one tapped.
        kit.tapIcon(114, 3, height = 108f * 9 / 16 + 6)
        kit.await { shown("Card 4 of $count") }
        kit.tap("All cards")
        kit.await { shown("Add a card") }
        // Back from the card grid returns to the Desk.
        pressBack()
        kit.await { kit.state.status == SlidesStatus.Desk }
    }

    @Test
    fun polishesWithAChipAndTypedTextThenUndoes() {
        val kit = SlidesScreenKit(compose).open()
        kit.deck("Volcanoes")
        kit.tap("More practice")
        kit.landed(1)
        kit.settled()
        // before is the slide list after the first change, which the undo must bring back.
        val before = kit.state.openDeck!!.slides
        kit.tap("Ask Munja to change the whole deck...")
        // Submitting the empty field sends nothing, so only the first ask is still in the
        // transcript.
        compose.onNode(hasSetTextAction()).performImeAction()
        compose.waitForIdle()
        assertEquals(1, kit.asks().size)
        compose.onNode(hasSetTextAction()).performTextInput("Tell the story of Pompeii")
        compose.onNode(hasSetTextAction()).performImeAction()
        kit.landed(2)
        kit.settled()
        kit.tap("Ask Munja to change the whole deck...")
        kit.tap(SlidesViewModel.UNDO_ASK)
        kit.landed(3)
        assertEquals(listOf("Give the period more practice and less explaining.", "Tell the story of Pompeii", SlidesViewModel.UNDO_ASK), kit.asks())
        assertEquals(SlidesViewModel.UNDONE, kit.state.transcript.last().text)
        // Undo restores exactly the slides that existed before the Pompeii change.
        assertEquals(before, kit.state.openDeck!!.slides)
    }

    @Test
    fun answersAFollowUpQuestionAndRetimesTheDeck() {
        val kit = SlidesScreenKit(compose).open()
        val deck = kit.deck("Earthquakes")
        val card = deck.livingSlides[2]
        kit.tap(card.title)
        kit.tap("Change this card...")
        kit.tap(PolishAsks.MORE_TIME, -1)
        // Asking for more time brings up the WHERE_FROM follow-up, which offers chips as answers.
        kit.await { kit.state.transcript.lastOrNull()?.text == PolishAsks.WHERE_FROM }
        val answer = kit.state.transcript.last().chips.first()
        kit.tap(answer)
        kit.landed(2)
        // The chip answer is turned into tradeInstruction for that card and the chosen chip.
        assertEquals(tradeInstruction(card, answer), kit.asks().last())
        kit.settled()
        kit.tapIcon(44, 2)
        kit.tap("Re-time the period")
        kit.tap("30 min")
        // Re-timing is checked through durationMinutes alone, once the board shows.
        kit.await { kit.board && kit.state.openDeck!!.durationMinutes == 30 }
    }

    @Test
    fun sendsTheMarathiVersionAndRestoresAVersionAfterConfirming() {
        val kit = SlidesScreenKit(compose).open()
        val deck = kit.deck("Tides")
        kit.tapIcon(44, 2)
        kit.tap("मराठी version of this period")
        kit.landed(1)
        assertEquals(listOf(PolishAsks.MARATHI_INSTRUCTION), kit.asks())
        kit.settled()
        kit.tapIcon(44, 2)
        kit.tap("Versions")
        // The first Restore only opens a confirmation, and the second Restore carries it out.
        kit.tap("Restore")
        kit.await { shown("Keep this period") }
        kit.tap("Restore")
        kit.landed(2)
        assertEquals(SlidesViewModel.RESTORED, kit.state.transcript.last().text)
        // The restored version matches the slides the deck was first made with.
        assertEquals(deck.slides, kit.state.openDeck!!.slides)
    }

    @Test
    fun renamesDuplicatesDeletesAndOpensFromMyDecks() {
        val kit = SlidesScreenKit(compose).open()
        val deck = kit.deck("Glaciers")
        kit.tapIcon(44, 2)
        kit.tap("Rename")
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("Ice ages")
        kit.tap("Save")
        kit.await { kit.state.openDeck!!.title == "Ice ages" }
        kit.tapIcon(44, 2)
        kit.tap("Duplicate")
        kit.await { kit.state.library.any { it.title == "Copy of Ice ages" } }
        kit.tapIcon(44, 2)
        kit.tap("Delete")
        // The second Delete confirms the deletion.
        kit.tap("Delete")
        kit.await { kit.state.status == SlidesStatus.Desk && kit.state.library.none { it.id == deck.id } }
        // The copy stays in the library after the original is deleted and opens back onto the
        // board.
        kit.tap("Copy of Ice ages", -1)
        kit.await { kit.board && kit.state.openDeck!!.title == "Copy of Ice ages" }
    }
}
