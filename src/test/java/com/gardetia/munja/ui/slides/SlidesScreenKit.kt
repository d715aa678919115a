package com.gardetia.munja.ui.slides

import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.gardetia.munja.AppContainer
import com.gardetia.munja.core.ports.SlidesApi
import com.gardetia.munja.core.slides.DeckSource
import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.core.slides.SlidesController
import com.gardetia.munja.core.slides.SlidesStatus
import com.gardetia.munja.testing.StandIns
import kotlin.math.abs
import org.robolectric.Shadows.shadowOf

/**
 * SlidesSection as the teacher shell hosts it: the demo teacher signed in against the gateway
 * stand-in, the container's client, cache and notes, stages that draw nothing. [api] may wrap the
 * container's client.
 */
class SlidesScreenKit(private val compose: ComposeContentTestRule, api: (SlidesApi) -> SlidesApi = { it }) {
    private val stub = StandIns.gateway()
    val container = AppContainer(ApplicationProvider.getApplicationContext())
    val controller = SlidesController(api(container.slidesApi), container.auth, container.sessionStore)
    val session = StandIns.login(StandIns.TEACHER, StandIns.TEACHER_PASSWORD)
    val vm by lazy { SlidesViewModel(controller, container.slidesCache, session, container.notesController, container.notesCache, onExpired = {}) }
    val state get() = vm.state.value

    /** Shows the section with [stages] (ones that draw nothing unless given), inside [host] when one is given. */
    fun open(
        stages: SlidesStages = SlidesStages({ _, _, _ -> }, { _, _ -> }),
        host: @Composable (@Composable () -> Unit) -> Unit = { it() },
    ): SlidesScreenKit {
        compose.setContent { host { SlidesSection(vm, stages) } }
        return this
    }

    /** Waits for [condition], running what the main looper holds (the view model's results land there). */
    fun await(condition: () -> Boolean) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /** Taps the [nth] text [text] where it stands; a negative [nth] counts from the last. */
    fun tap(text: String, nth: Int = 0) {
        val nodes = compose.onAllNodesWithText(text, useUnmergedTree = true)
        val node = nodes[if (nth < 0) nodes.fetchSemanticsNodes().size + nth else nth]
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** Taps the [index]th tappable of [size] by [height] dp: the icon-only buttons. */
    fun tapIcon(size: Number, index: Int = 0, height: Number = size) {
        val (w, h) = with(compose.density) { size.toFloat().dp.toPx() to height.toFloat().dp.toPx() }
        val all = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        val sized = all.withIndex().filter { abs(it.value.size.width - w) < 2 && abs(it.value.size.height - h) < 2 }
        // Those on screen, top to bottom and left to right; one scrolled out of sight only when none is on screen.
        val squares = sized.filter { it.value.boundsInRoot.width > 0 }.ifEmpty { sized }
            .sortedWith(compareBy({ it.value.boundsInRoot.top }, { it.value.boundsInRoot.left }))
        val node = compose.onAllNodes(hasClickAction())[squares[index].index]
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    val board get() = state.status is SlidesStatus.Board

    /** Asks for a deck on a typed topic through the desk's own inputs. */
    fun request(topic: String) {
        await { state.curriculum.isNotEmpty() }
        vm.onSlotPicked(9, null, null)
        vm.onSourceChanged(DeckSource.Topic)
        vm.onTopicChanged(topic)
        vm.generate()
    }

    /** A deck on the board, made from a typed topic. */
    fun deck(topic: String): SlideDeck {
        request(topic)
        await { board }
        return state.openDeck!!
    }

    /** Waits until [asks] changes (or questions) have been asked and the last has landed back on the board. */
    fun landed(asks: Int) = await { board && state.transcript.count { it.fromTeacher } == asks && state.transcript.none { it.pending } }
}
