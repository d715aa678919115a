/*
 * Drives the practice screen end to end under Robolectric in a 1280x800 landscape configuration.
 * Each test calls open, which logs in through StandIns, builds an AppContainer and a
 * PracticeViewModel, and sets PracticeScreen as the content. The test then taps through the UI and
 * reads vm.state to assert which PracticeStatus the screen reaches. The helpers build on one
 * another: startRound types a topic and waits for Playing, answer settles the current question
 * right or wrong according to its type and checks the judgement, and playAll repeats answer until
 * the round leaves Playing. Tests that need a slow or failing gateway start a loopback HttpServer
 * through gatewayAnswering and pass its URL to open.
 */
package com.gardetia.munja.ui.practice

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.gardetia.munja.AppContainer
import com.gardetia.munja.core.ports.PracticeRecord
import com.gardetia.munja.core.practice.Difficulty
import com.gardetia.munja.core.practice.PracticeGenResult
import com.gardetia.munja.core.practice.PracticeQuestion
import com.gardetia.munja.core.practice.PracticeStatus
import com.gardetia.munja.core.session.Session
import com.gardetia.munja.testing.RegisterComposeHost
import com.gardetia.munja.testing.StandIns
import com.gardetia.munja.testing.waitFor
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The practice section as AppShell hosts it: PracticeScreen(PracticeViewModel(container.practiceController,
// container.practiceStore, session, onExpired)), against the gateway stand-in over loopback.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class PracticeScreenTest {
    private val compose = createComposeRule()
    /**
     * RuleChain makes RegisterComposeHost the outer rule, so it is set up before the compose rule
     * and torn down after it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RegisterComposeHost()).around(compose)

    private lateinit var container: AppContainer
    private lateinit var session: Session
    private lateinit var vm: PracticeViewModel
    /**
     * Counts the onExpired callbacks; anExpiredSessionCallsOnExpired waits for this to reach
     * exactly 1.
     */
    private var expired = 0

    /**
     * The munja.gateway.url property is set to gatewayUrl, if one is given, just before
     * AppContainer is built. It is put back to the StandIns gateway's URL right afterwards, so any
     * later read of the property sees that URL again.
     */
    private fun open(studentId: String = StandIns.STUDENT, password: String = StandIns.PASSWORD, gatewayUrl: String? = null) {
        // The StandIns URL is read before any override so that it can be restored once the
        // container exists.
        val standIn = StandIns.gateway().url
        session = StandIns.login(studentId, password)
        gatewayUrl?.let { System.setProperty("munja.gateway.url", it) }
        container = AppContainer(ApplicationProvider.getApplicationContext())
        System.setProperty("munja.gateway.url", standIn)
        vm = PracticeViewModel(container.practiceController, container.practiceStore, session, onExpired = { expired++ })
        compose.setContent { PracticeScreen(vm) }
    }

    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    private fun status() = vm.state.value.status
    /**
     * The first node that accepts text is taken as the topic field; answer reuses it to type
     * fill-in answers, so on the player screen the first such node has to be the answer field.
     */
    private fun topicField() = compose.onAllNodes(hasSetTextAction()).onFirst()

    /**
     * count is the visible label of a count chip and is tapped by its text; it defaults to "5".
     */
    private fun startRound(topic: String, count: String = "5") {
        topicField().performTextInput(topic)
        tap(count)
        tap("Start practice!")
        compose.waitFor { status() is PracticeStatus.Playing }
    }

    /** Answers the question on screen through the player, right or wrong, checks the banner and taps Continue. */
    private fun answer(right: Boolean, revealed: Boolean = false) {
        compose.waitForIdle()
        // A wrong Mcq answer taps the option after the correct one and wraps around: with 4
        // options and correctIndex 3 it taps option 0. TrueFalse taps the true value when right
        // and its opposite when wrong. FillBlank types the first accepted answer, or "nope", and
        // submits with the IME action.
        when (val q = (status() as PracticeStatus.Playing).session.current!!) {
            is PracticeQuestion.Mcq -> { tap(q.options[if (right) q.correctIndex else (q.correctIndex + 1) % q.options.size]); tap("Check") }
            is PracticeQuestion.TrueFalse -> { tap(if (q.answer == right) "True" else "False"); tap("Check") }
            is PracticeQuestion.FillBlank -> topicField().run { performTextInput(if (right) q.answers.first() else "nope"); performImeAction() }
            is PracticeQuestion.Match -> {
                // A wrong match first pairs the first left item with the second right item, which
                // is a mismatch whenever there are at least two pairs. It then completes every
                // pair correctly.
                if (!right) { tap(q.pairs[0].left); tap(q.pairs[1].right) }
                q.pairs.forEach { tap(it.left); tap(it.right) }
            }
        }
        // The pending judgement is set only once the answer has been checked, so its presence
        // marks the end of the answer.
        compose.waitFor { (status() as PracticeStatus.Playing).session.pending != null }
        val judgement = (status() as PracticeStatus.Playing).session.pending!!
        // Compares correct and revealed together as a pair, so a mismatch in either one fails the
        // test.
        assertEquals(right to revealed, judgement.correct to judgement.revealed)
        // The "Answer: " text is expected exactly once after a miss and never after a hit.
        compose.onAllNodesWithText("Answer: ").assertCountEquals(if (right) 0 else 1)
        tap("Continue")
        compose.waitForIdle()
    }

    private fun playAll() { while (status() is PracticeStatus.Playing) answer(right = true) }

    @Test
    fun picksATopicFromSubjectAndChapterChipsWithCountAndLevel() {
        open()
        compose.waitFor("Mathematics")
        tap("Mathematics")
        tap("Polynomials")
        tap("Easy")
        tap("15")
        tap("Start practice!")
        compose.waitFor { status() is PracticeStatus.Playing }
        val quiz = vm.state.value.quiz!!
        // Topic, difficulty and question count must all match the chips that were tapped.
        assertEquals(Triple("Polynomials", Difficulty.EASY, 15), Triple(quiz.topic, quiz.difficulty, quiz.questions.size))
        compose.onNodeWithText("1 / 15").assertExists()
    }

    @Test
    fun generatesOnTheKeyboardsGoAndCancelsWhileLoading() {
        val release = CountDownLatch(1)
        // Each POST is held until release counts down or 10 seconds pass, then answered 500. This
        // keeps the screen in Loading long enough to tap Cancel.
        val held = gatewayAnswering { release.await(10, TimeUnit.SECONDS); it.sendResponseHeaders(500, -1) }
        try {
            open(gatewayUrl = "http://127.0.0.1:${held.address.port}")
            topicField().performTextInput("Photosynthesis")
            // Generation starts from the keyboard's IME action, with no tap on the Start button.
            topicField().performImeAction()
            compose.waitFor("Cancel")
            assertEquals(PracticeStatus.Loading, status())
            tap("Cancel")
            compose.waitFor("Start practice!")
            assertEquals(PracticeStatus.Setup, status())
        } finally {
            // Counting down first frees any handler thread still held before the server stops.
            release.countDown(); held.stop(0)
        }
    }

    @Test
    fun answersEachTypeAndAMissGoesBackOnceThenReveals() {
        open()
        // Five questions from the stand-in: multiple choice, true/false, fill in, match, multiple choice.
        startRound("Motion")
        // The round must contain these five question types in this order, so each branch of answer
        // runs at least once.
        assertEquals(listOf(PracticeQuestion.Mcq::class, PracticeQuestion.TrueFalse::class, PracticeQuestion.FillBlank::class,
            PracticeQuestion.Match::class, PracticeQuestion.Mcq::class), vm.state.value.quiz!!.questions.map { it::class })
        answer(right = false)
        // After a miss and Continue, the index moves on to 1 instead of repeating the missed
        // question.
        assertEquals(1, (status() as PracticeStatus.Playing).session.currentIndex)
        answer(right = true)
        answer(right = true)
        answer(right = false) // one wrong tap on the match board
        answer(right = true)
        // The two misses come back at the end of the queue; the first one missed again is revealed.
        assertEquals(0, (status() as PracticeStatus.Playing).session.currentIndex)
        // The second miss on question 0 is expected to come back with revealed set.
        answer(right = false, revealed = true)
        answer(right = true)
        compose.waitFor { status() is PracticeStatus.Results }
        val rows = (status() as PracticeStatus.Results).summary.rows
        // firstTry is false only for the two questions that were missed, at positions 0 and 3.
        assertEquals(listOf(false, true, true, false, true), rows.map { it.firstTry })
        // Only the first row is expected to be marked learned.
        assertEquals(listOf(true, false, false, false, false), rows.map { it.learned })
    }

    @Test
    fun quitsMidRoundBackToSetupWithNothingSaved() {
        open()
        startRound("Motion")
        answer(right = true)
        // The first clickable node is taken to be the close button. Keep going dismisses the
        // confirmation, and the round stays in Playing.
        compose.onAllNodes(hasClickAction()).onFirst().performClick() // the player's close button
        tap("Keep going")
        assertTrue(status() is PracticeStatus.Playing)
        compose.onAllNodes(hasClickAction()).onFirst().performClick()
        tap("Stop")
        compose.waitFor("Start practice!")
        assertEquals(PracticeStatus.Setup, status())
        // A round stopped midway leaves the practice store empty for this student.
        assertEquals(emptyList<PracticeRecord>(), runBlocking { container.practiceStore.list(session.studentId) })
    }

    @Test
    fun resultsSaveARecordThatRecentPracticeListsAndStartsAgainWithTheStreak() {
        open()
        // 86,400,000 ms is 24 hours, so the record is dated exactly one day before now.
        val yesterday = System.currentTimeMillis() - 86_400_000
        // The record from yesterday plus today's rounds gives the "2-day streak" that is checked
        // later.
        runBlocking { container.practiceStore.save(session.studentId, PracticeRecord("pr-old", "Climate", Difficulty.MIXED, 5, 3, yesterday, 5)) }
        startRound("Motion")
        playAll()
        compose.waitFor("Look back")
        compose.onNodeWithText("/ 5").assertExists()
        assertEquals(5, (status() as PracticeStatus.Results).summary.firstTryCorrect)
        tap("Go again")
        compose.waitFor { status() is PracticeStatus.Playing }
        playAll()
        compose.waitFor("New practice")
        tap("New practice")
        compose.waitFor("Recent practice")
        compose.waitFor("2-day streak")
        // history holds the saved record plus the two finished rounds, 3 in all.
        assertEquals(3, vm.state.value.history.size)
        // The first Go again in the list is expected to restart Motion, so the newest round is
        // listed first.
        compose.onAllNodesWithText("Go again").onFirst().performClick()
        compose.waitFor { status() is PracticeStatus.Playing }
        assertEquals("Motion", vm.state.value.quiz!!.topic)
    }

    @Test
    fun outOfScopeLimitedAndErrorShowTheirScreens() {
        open("MUN-1001", "river42")
        topicField().performTextInput("hi there")
        tap("Start practice!")
        compose.waitFor("Let's keep it to your school subjects")
        // Its own topic field starts a round from here.
        topicField().performTextInput(" Air")
        tap("Start")
        compose.waitFor { status() is PracticeStatus.Playing }
        compose.onAllNodes(hasClickAction()).onFirst().performClick()
        tap("Stop")
        // Past the stand-in's daily question quota it answers rate_limited.
        runBlocking {
            // Calls generate directly until it stops returning Ready, which uses up the quota so
            // that the next request from the screen is refused.
            while (container.practiceController.generate(session, "Resources", 25, Difficulty.MIXED) is PracticeGenResult.Ready) Unit
        }
        tap("25")
        tap("Start practice!")
        compose.waitFor("Munja needs a breather")
        tap("Back to setup")
        compose.waitFor("Start practice!")
    }

    @Test
    fun anErrorShowsItsScreenAndTryAgainRetries() {
        val posts = AtomicInteger()
        // posts counts every POST so the test can confirm that Try again sent a second request.
        val failing = gatewayAnswering { posts.incrementAndGet(); it.sendResponseHeaders(500, -1) }
        try {
            open(gatewayUrl = "http://127.0.0.1:${failing.address.port}")
            topicField().performTextInput("Motion")
            tap("Start practice!")
            compose.waitFor("That round didn't come through")
            tap("Try again")
            // The second request fails as well, so status returns to Error after exactly two
            // posts.
            compose.waitFor { posts.get() == 2 && status() is PracticeStatus.Error }
            tap("New practice")
            assertEquals(PracticeStatus.Setup, status())
        } finally {
            failing.stop(0)
        }
    }

    @Test
    fun anExpiredSessionCallsOnExpired() {
        open()
        // Revoking the student at the gateway makes the next generate request hit an expired
        // session.
        StandIns.gateway().revoke(session.studentId)
        topicField().performTextInput("Motion")
        tap("Start practice!")
        compose.waitFor { expired == 1 }
    }

    /** A loopback gateway that fails GET /practice and hands each POST to [onPost]. */
    private fun gatewayAnswering(onPost: (HttpExchange) -> Unit): HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // Every exchange is closed after handling. Methods other than POST get a 500 with -1,
            // meaning no response body.
            createContext("/") { if (it.requestMethod == "POST") onPost(it) else it.sendResponseHeaders(500, -1); it.close() }
            // A cached pool lets a held POST block one thread without blocking other requests.
            executor = java.util.concurrent.Executors.newCachedThreadPool()
            start()
        }
}
