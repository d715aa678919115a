/*
 * Exercises the slides desk through SlidesScreenKit under Robolectric at 1280x800 landscape. Decks
 * are made from a typed topic, the curriculum, saved notes or gallery photos, and the resulting
 * openDeck is checked field by field once kit.board is true. FlakySlides wraps the kit's SlidesApi
 * so that the plan call, or chosen slide indices, fail a set number of times. This drives the
 * error, retry and partly drawn deck paths. The later tests pass that wrapper into SlidesScreenKit
 * as a factory over the API the kit would use otherwise.
 */
package com.gardetia.munja.ui.slides

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.gardetia.munja.core.notes.NotesPlanRequest
import com.gardetia.munja.core.notes.NotesPlanResult
import com.gardetia.munja.core.session.Session
import com.gardetia.munja.core.ports.SlideOutcome
import com.gardetia.munja.core.ports.SlidesPlanOutcome
import com.gardetia.munja.core.slides.SlidesPlanRequest
import com.gardetia.munja.core.ports.SlidesApi
import com.gardetia.munja.core.slides.LessonShape
import com.gardetia.munja.core.slides.SlideLanguage
import com.gardetia.munja.core.slides.SlidesLibraryResult
import com.gardetia.munja.core.slides.SlidesStatus
import com.gardetia.munja.testing.RegisterComposeHost
import java.io.File
import kotlinx.coroutines.runBlocking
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
class SlidesDeskTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(RegisterComposeHost()).around(compose)

    @Test
    fun makesAMarathiDeckFromATypedTopicWithShapeAndLength() {
        val kit = SlidesScreenKit(compose).open()
        // Waits for the curriculum to load, since tapping before it arrives could find no chips.
        kit.await { kit.state.curriculum.isNotEmpty() }
        kit.tap("Type a topic")
        kit.tap("Tap to type the topic")
        // The first text field takes the topic and the second takes the extra detail.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Photosynthesis")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("Leaf and iodine test")
        kit.tap("Done")
        kit.tap("Class 8")
        kit.tap("More practice")
        kit.tap("30 min")
        kit.tap("मराठी")
        kit.tap("स्लाइड्स बनवा")
        kit.await { kit.board }
        val deck = kit.state.openDeck!!
        // Language, shape, length, grade and title are compared as one list, so a single mismatch
        // fails the test.
        assertEquals(listOf(SlideLanguage.Marathi, LessonShape.MorePractice, 30, 8, "Photosynthesis"),
            listOf(deck.language, deck.shape, deck.durationMinutes, deck.grade, deck.title))
    }

    @Test
    fun makesADeckFromTheCurriculum() {
        val kit = SlidesScreenKit(compose).open()
        kit.await { kit.state.curriculum.isNotEmpty() }
        kit.tap("Pick a class, subject and chapter")
        kit.tap("8")
        kit.tap("Science")
        kit.tap("Combustion and flame")
        kit.tap("Make the slides")
        kit.await { kit.board }
        val deck = kit.state.openDeck!!
        assertEquals(listOf(8, "Science", "Combustion and flame", SlideLanguage.English),
            listOf(deck.grade, deck.subject, deck.chapter, deck.language))
    }

    @Test
    fun makesADeckFromSavedNotes() {
        val kit = SlidesScreenKit(compose)
        // The note is planned before the desk opens, so the Magnetism note is already saved when
        // the note library loads.
        runBlocking { assertTrue(kit.container.notesController.plan(kit.session, NotesPlanRequest(grade = 9, topic = "Magnetism")) is NotesPlanResult.Ready) }
        kit.open()
        kit.await { kit.state.noteLibrary.any { it.title == "Magnetism" } }
        kit.tap("From my notes")
        kit.tap("Magnetism")
        kit.tap("Make the slides")
        kit.await { kit.board }
        // The deck records the id of the note it was made from.
        assertEquals(kit.state.noteLibrary.first { it.title == "Magnetism" }.id, kit.state.openDeck!!.sourceNoteId)
    }

    @Test
    fun makesADeckFromGalleryPhotosThenStartsTheDeskOver() {
        val photo = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "page.jpg")
        // Writes a 320x240 JPEG into the cache directory so the gallery result points at a real
        // file.
        photo.outputStream().use { Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The gallery hands back the one page; the registry is the activity's seam for results.
        val registry = object : ActivityResultRegistry() {
            // Every launch, whatever its contract, answers at once with a list holding the one
            // photo's Uri.
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, listOf(Uri.fromFile(photo)))
            }
        }
        val owner = object : ActivityResultRegistryOwner { override val activityResultRegistry = registry }
        // Providing the owner through the composition local makes the screen's launchers use this
        // registry.
        val kit = SlidesScreenKit(compose).open { CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner, content = it) }
        kit.await { kit.state.curriculum.isNotEmpty() }
        kit.tap("Photos")
        kit.tap("From gallery")
        // shots is the list of photos picked but not yet in use; photos in state is the list in
        // use.
        kit.await { kit.vm.shots.value.size == 1 }
        kit.tap("Use these photos")
        kit.await { kit.state.photos.size == 1 }
        kit.tap("Class 9")
        kit.tap("Make the slides")
        kit.await { kit.board }
        // The title counts the photos used, here 1.
        assertEquals("Notes from 1 photo(s)", kit.state.openDeck!!.title)

        // Start over on the desk drops the class and the photos, those in use and those held.
        kit.vm.backToDesk()
        kit.await { kit.state.status == SlidesStatus.Desk }
        kit.tap("Start over")
        // After Start over, grade must be null and both photo lists empty.
        assertEquals(Triple(null, 0, 0), Triple(kit.state.grade, kit.state.photos.size, kit.vm.shots.value.size))
    }

    /** The gateway's plan call failing [planFailures] times, and its slide call as often as [failures] says for each index. */
    private class FlakySlides(private val api: SlidesApi, private val failures: MutableMap<Int, Int>, private var planFailures: Int = 0) : SlidesApi by api {
        /**
         * planFailures-- compares the value first and decrements it afterwards, so with 1 the
         * first plan fails and the second goes through.
         */
        override suspend fun plan(session: Session, request: SlidesPlanRequest): SlidesPlanOutcome =
            if (planFailures-- > 0) SlidesPlanOutcome.Failure("no answer") else api.plan(session, request)

        override suspend fun slide(session: Session, deckId: String, index: Int): SlideOutcome {
            // failures maps each slide index to the failures it has left, and an index missing
            // from the map counts as 0. With 2 to 2, index 2 fails twice and then succeeds.
            val left = failures[index] ?: 0
            if (left <= 0) return api.slide(session, deckId, index)
            // The map is changed in place, so a test holding the same map can add failures between
            // requests.
            failures[index] = left - 1
            return SlideOutcome.Failure("no answer")
        }
    }

    @Test
    fun aPlanThatDidNotComeThroughIsTriedAgain() {
        val kit = SlidesScreenKit(compose) { FlakySlides(it, mutableMapOf(), planFailures = 1) }.open()
        kit.request("Gravity")
        kit.await { kit.state.status is SlidesStatus.Error }
        kit.tap("Try again")
        kit.await { kit.board }
    }

    @Test
    fun retriesOneFailedSlideThenTheRest() {
        // Each slide is tried twice before it counts as failed.
        val kit = SlidesScreenKit(compose) { FlakySlides(it, mutableMapOf(2 to 2, 5 to 2)) }.open()
        kit.request("Sound")
        kit.await { !kit.vm.working.value && kit.state.failedSlides.size == 2 }
        kit.tap("Try again")
        // Try again retries only index 2, which now succeeds, so 5 is still failed.
        kit.await { !kit.vm.working.value && kit.state.failedSlides == listOf(5) }
        // This button retries the remaining failed slide.
        kit.tap("Draw the missing 1 again")
        kit.await { kit.board }
    }

    @Test
    fun keepsWhatLandedOrCancelsAndForgetsTheDeck() {
        val failures = mutableMapOf(1 to 2)
        val kit = SlidesScreenKit(compose) { FlakySlides(it, failures) }.open()
        kit.request("Light")
        kit.await { !kit.vm.working.value && kit.state.failedSlides == listOf(1) }
        kit.tap("Take me to the board")
        kit.await { kit.board }
        kit.vm.backToDesk()
        // The same map gives the next deck, Heat, two failures at index 3.
        failures[3] = 2
        kit.request("Heat")
        kit.await { !kit.vm.working.value && kit.state.failedSlides == listOf(3) }
        // The id is saved so the test can check that the deck is gone from the library after Start
        // over.
        val abandoned = kit.state.deckId
        kit.tap("Start over")
        kit.await { kit.state.status == SlidesStatus.Desk }
        // The library is polled until the abandoned deck has disappeared and the Light deck, which
        // was kept after its partial failure, is still listed.
        kit.await {
            val decks = (runBlocking { kit.controller.list(kit.session) } as SlidesLibraryResult.Ready).decks
            decks.none { it.id == abandoned } && decks.any { it.title == "Light" }
        }
    }
}
