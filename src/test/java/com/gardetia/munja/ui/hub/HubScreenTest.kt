package com.gardetia.munja.ui.hub

import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.test.core.app.ApplicationProvider
import com.gardetia.munja.AppContainer
import com.gardetia.munja.core.feed.FeedCard
import com.gardetia.munja.core.feed.FeedController
import com.gardetia.munja.core.feed.FeedStatus
import com.gardetia.munja.core.feed.QuizAnswer
import com.gardetia.munja.core.ports.FeedFetchOutcome
import com.gardetia.munja.core.session.Session
import com.gardetia.munja.data.OkHttpFeedApi
import com.gardetia.munja.testing.RegisterComposeHost
import com.gardetia.munja.testing.StandIns
import com.gardetia.munja.ui.feed.FeedViewModel
import com.gardetia.munja.ui.theme.MunjaTheme
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The hub's jobs through HubScreen, with the app's own view models, controllers, clients and caches against the gateway stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class HubScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * RegisterComposeHost is the outer rule, so it is set up before the compose rule starts the
     * activity and torn down after it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComposeHost()).around(compose)

    // The per-student store AppShell hands down.
    private val owner = object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() }
    /**
     * Set only by HubScreen's onExpired callback; the expiry test resets it between its two
     * checks.
     */
    private var expired = false
    /**
     * Read inside setContent as state, so assigning a new Session switches the hub's student
     * without calling setContent again; hub overwrites the initial value before anything is
     * composed.
     */
    private var student by mutableStateOf(Session("", "", 0, ""))

    /** Logs [students] in, builds the container (on [url] if given), and shows the first one's hub. */
    private fun hub(vararg students: Pair<String, String>, url: String? = null, seed: suspend AppContainer.(List<Session>) -> Unit = {}): List<Session> {
        // Called first, ahead of the logins below; the returned handle is not kept here.
        StandIns.gateway()
        // One Session per pair, in argument order; the first is shown, and the whole list is
        // returned so a test can switch to a later one.
        val sessions = students.map { (id, password) -> StandIns.login(id, password) }
        // Only when url is given is the property set, and before the container is built.
        url?.let { System.setProperty("munja.gateway.url", it) }
        val container = AppContainer(ApplicationProvider.getApplicationContext())
        // seed runs blocking with the container as receiver and the logged-in sessions, so data
        // such as a cached feed page exists before the hub first composes; the default seed does
        // nothing.
        runBlocking { container.seed(sessions) }
        student = sessions.first()
        compose.setContent {
            MunjaTheme {
                // Overriding LocalViewModelStoreOwner with owner makes the hub's view models land
                // in the store that feedVm inspects.
                CompositionLocalProvider(LocalViewModelStoreOwner provides owner) { HubScreen(student, container, onExpired = { expired = true }, onAskMunja = {}) }
            }
        }
        return sessions
    }

    /**
     * The key is "feed-" plus the current student's id; the safe cast gives null while the store
     * holds nothing under that key.
     */
    private fun feedVm() = owner.viewModelStore["feed-${student.studentId}"] as FeedViewModel?
    private fun cards() = feedVm()?.state?.value?.cards.orEmpty()
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Waits until at least one node has the text, instead of asserting once.
     */
    private fun shows(text: String) = awaitThat { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for [condition], letting the main looper run what the stand-in's answers resume. */
    private fun awaitThat(condition: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); condition() }

    /** The one of the matching nodes on screen (the pager composes its neighbours too). */
    private fun shown(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        val all = compose.onAllNodes(matcher)
        // Checks each matching node in order and returns the first one displayed; first throws if
        // none is.
        return (0 until all.fetchSemanticsNodes().size).map { all[it] }.first { it.isDisplayed() }
    }

    /** The stand-in's host on a port nothing listens on. */
    private fun deadUrl() = StandIns.gateway().url.substringBeforeLast(':') + ":" + ServerSocket(0).use { it.localPort }

    @Test fun feedPagesInAnswersOnceLikesSavesAndPostsWhatWasSeen() {
        // Destructures the single session; its idToken is used for the direct fetch at the end.
        val (session) = hub(StandIns.STUDENT to StandIns.PASSWORD)
        click("Feed")
        awaitThat { cards().size == 10 }
        val first = cards()
        shows((first[0] as FeedCard.Lesson).title)
        // The quiz's index is both scrolled to here and expected among the posted ids at the end.
        val at = first.indexOfFirst { it is FeedCard.Quiz }
        val quiz = first[at] as FeedCard.Quiz
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(at)
        shows(quiz.question)
        // The option after the correct one, wrapping around: with 4 options and correctIndex 3,
        // wrong is (3 + 1) % 4 = 0, so it differs from the correct index whenever there are at
        // least two options.
        val wrong = (quiz.correctIndex + 1) % quiz.options.size
        shown(hasText(quiz.options[wrong])).performClick()
        shows(quiz.explanation)
        // Tapping the right option after the wrong one must leave the recorded answer unchanged,
        // as the assertion below checks.
        shown(hasText(quiz.options[quiz.correctIndex])).performClick()
        // The rail's icons sit above their labels.
        for (label in listOf("Like", "Save")) shown(hasText(label)).performTouchInput { click(Offset(centerX, -20.dp.toPx())) }
        compose.waitForIdle()
        val state = feedVm()!!.state.value
        assertEquals(QuizAnswer(wrong, correct = false), state.answers[quiz.id])
        // The reaction and the saved set are paired so both are checked at once: the quiz carries
        // "like" and is the only saved id.
        assertEquals("like" to setOf(quiz.id), state.reactions[quiz.id] to state.saved)

        // Two cards from the end the next page loads, after what is pending is posted.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(8)
        awaitThat { cards().size == 20 }
        // The first ten cards are unchanged, and no card id from page one repeats on page two.
        assertTrue(cards().take(10) == first && cards().drop(10).none { c -> first.any { it.id == c.id } })
        val feed = runBlocking { OkHttpFeedApi(StandIns.http, StandIns.gateway().url).fetchFeed(session.idToken, 50, emptyList()) }
        // The fetch should end with the first lesson, the answered quiz and card 8, where
        // scrolling stopped; they are compared as a set, so their order does not matter.
        assertEquals(setOf(first[0].id, quiz.id, first[8].id), (feed as FeedFetchOutcome.Ok).cards.takeLast(3).map { it.id }.toSet())
    }

    /**
     * Scrolls to the last card up to four times, each time once the feed is Idle with cards, until
     * this student's feed runs out at the caught-up message.
     */
    @Test fun feedEndsAllCaughtUp() {
        hub("MUN-1001" to "river42")
        click("Feed")
        repeat(4) {
            // Waiting for Idle means each scroll starts from a settled page rather than one still
            // loading.
            awaitThat { cards().isNotEmpty() && feedVm()!!.state.value.status == FeedStatus.Idle }
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(cards().size - 1)
        }
        shows("You're all caught up! Come back later for more.")
        // 22 is two full pages of 10, as the first test shows, plus a final page of 2.
        assertEquals(22, cards().size)
    }

    /**
     * Points the container at an unreachable port so fetches fail, and seeds only the first
     * student's cache with one lesson. That student sees the offline banner and the lesson; the
     * second student, with nothing cached, gets the controller's friendly error.
     */
    @Test fun offlineFeedShowsTheCachedCardsWithTheBannerAndWithNothingCachedTheError() {
        // The image address also comes from deadUrl, so nothing answers on it either.
        val lesson = FeedCard.Lesson("motion-1", "Motion", "Speed and velocity", listOf("Speed is distance over time."), deadUrl() + "/motion.png")
        val sessions = hub(StandIns.STUDENT to StandIns.PASSWORD, "MUN-1001" to "river42", url = deadUrl()) { feedCache.savePage(it[0].studentId, listOf(lesson)) }
        click("Feed")
        shows("You're offline — showing saved cards")
        shows("Speed and velocity")
        // Assigning the state recomposes the hub for the second session without a new setContent.
        student = sessions[1]
        shows(FeedController.FRIENDLY)
    }

    /**
     * Reels move by chevrons and by a swipe, subject tabs switch lists, and a label toggles to
     * Saved and back. The Math list ends on the caught-up screen, whose back-to-top returns to the
     * first reel, and a system back press then shows the mind-maps list.
     */
    @Test fun reelsTabsSwipesChevronsTogglesAndTheEnd() {
        hub(StandIns.STUDENT to StandIns.PASSWORD)
        click("Reels")
        shows("How plants make their food")
        // The unlabelled taps: play/pause, then the up and down chevrons.
        val chevrons = compose.onAllNodes(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))
        chevrons[2].performClick()
        shows("Why the sky is blue")
        // A 300 px upward swipe from the reel's centre advances one reel, as the down chevron did.
        compose.onNodeWithText("Why the sky is blue").performTouchInput { swipe(center, center - Offset(0f, 300f)) }
        shows("The endless magic of π")
        chevrons[1].performClick()
        shows("Why the sky is blue")
        click("Biology")
        shows("How plants make their food")
        // Tapping the 812 label swaps it for Saved, and tapping Saved brings 812 back, so the
        // toggle works both ways.
        click("812")
        shows("Saved")
        click("Saved")
        shows("812")
        click("Math")
        chevrons[2].performClick()
        shows("You're all caught up!")
        click("↑ Back to top")
        shows("How plants make their food")
        // The back dispatcher is driven on the UI thread.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        shows("Your mind maps")
    }

    /**
     * An empty topic leaves the form as it was, and a topic of only punctuation gets the
     * ask-for-a-school-topic reply. A real topic then gives branches that are opened, collapsed
     * singly or all at once, expanded, zoomed and reset. The map is finally reopened from the hub
     * by its title.
     */
    @Test fun mindMapIsMadeExploredSavedAndReopenedFromTheHub() {
        hub(StandIns.STUDENT to StandIns.PASSWORD)
        click("Mind maps")
        click("Make my map")
        compose.waitForIdle()
        // With the field still empty, pressing the button leaves the form in place.
        compose.onNodeWithText("Make my map").assertExists()
        // Only punctuation, with no words to map, so it draws the refusal instead of a map.
        compose.onNode(hasSetTextAction()).performTextReplacement("?! ...")
        click("Make my map")
        shows("Give me a school topic to map, like a chapter name.")
        click("Try another topic")
        compose.onNode(hasSetTextAction()).performTextReplacement("Photosynthesis in plants")
        click("Make my map")
        val branch = "Who works with Photosynthesis in plants"
        shows(branch)
        // The number of nodes reading "Plants" tracks what is open: 6 with everything expanded, 5
        // after one branch collapses, and 0 after Collapse all.
        compose.onAllNodesWithText("Plants").assertCountEquals(6)

        click(branch)
        shows("Plants and Photosynthesis in plants")
        compose.onNodeWithContentDescription("Collapse $branch").performClick()
        compose.onAllNodesWithText("Plants").assertCountEquals(5)
        // Once that branch is collapsed, a "+3" badge shows in its place.
        compose.onNodeWithText("+3").assertExists()
        click("Collapse all")
        compose.onAllNodesWithText("Plants").assertCountEquals(0)
        click("Expand all")
        compose.onAllNodesWithText("Plants").assertCountEquals(6)
        // Indexed because the text can appear on more than one node.
        compose.onAllNodesWithText("Examples of Photosynthesis")[0].performClick()
        shows("examples of Photosynthesis is one part of Photosynthesis in plants")
        click("Zoom in")
        // One Zoom in step moves 100% to 125%, and Reset view goes back to 100%.
        shows("125%")
        click("Reset view")
        shows("100%")

        click("New map")
        click("Back to Hub")
        // After leaving the editor, the made map is listed under its topic and opens with its
        // branches again.
        click("Photosynthesis in plants")
        shows(branch)
    }

    @Test fun anExpiredSessionInFeedOrMindMapCallsOnExpired() {
        hub(StandIns.STUDENT to StandIns.PASSWORD)
        // Revoked after login, so both the feed's fetch and the later map request run into the
        // refused session.
        StandIns.gateway().revoke(StandIns.STUDENT)
        click("Feed")
        awaitThat { expired }
        // Reset so the second wait proves the mind map raised expiry again, not the feed.
        expired = false
        click("Back to Hub")
        click("Mind maps")
        compose.onNode(hasSetTextAction()).performTextReplacement("Motion")
        click("Make my map")
        awaitThat { expired }
    }
}
