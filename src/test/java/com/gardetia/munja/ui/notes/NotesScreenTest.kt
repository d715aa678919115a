package com.gardetia.munja.ui.notes

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.provider.MediaStore
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.gardetia.munja.AppContainer
import com.gardetia.munja.core.notes.NoteSet
import com.gardetia.munja.core.notes.NoteSource
import com.gardetia.munja.core.notes.NotesController
import com.gardetia.munja.core.notes.NotesPlanRequest
import com.gardetia.munja.core.notes.NotesStatus
import com.gardetia.munja.core.notes.RefineScope
import com.gardetia.munja.core.ports.NotesAckOutcome
import com.gardetia.munja.core.ports.NotesApi
import com.gardetia.munja.core.ports.NotesPlanOutcome
import com.gardetia.munja.core.session.Session
import com.gardetia.munja.data.OkHttpNotesApi
import com.gardetia.munja.testing.RegisterComposeHost
import com.gardetia.munja.testing.ShadowPrintManager
import com.gardetia.munja.testing.StandIns
import com.gardetia.munja.ui.notes.export.NotesPdfExporter
import com.gardetia.munja.ui.slides.ShadowPdfDocument
import com.gardetia.munja.ui.theme.MunjaTheme
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The notes jobs through NotesScreen, its view model, controller, client, cache and exporter, against the gateway stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp", shadows = [ShadowPdfDocument::class, ShadowPrintManager::class])
class NotesScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * RegisterComposeHost wraps the compose rule, so it is set up before the activity starts and
     * torn down after it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(RegisterComposeHost()).around(compose)

    private val gateway = StandIns.gateway()
    private val session = StandIns.login(StandIns.TEACHER, StandIns.TEACHER_PASSWORD)
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val container = AppContainer(app)
    /**
     * Assigned by show; waitUntil's timeout message reads it too, so waiting before show throws.
     */
    private lateinit var vm: NotesViewModel
    private var expired = false

    private fun show(controller: NotesController = container.notesController) {
        // Each call builds a new view model around the given controller, the container's cache and
        // the teacher's session.
        vm = NotesViewModel(controller, container.notesCache, session, onExpired = { expired = true })
        compose.setContent { MunjaTheme { NotesScreen(vm) } }
    }

    /** Opens a freshly made set of [pages] pages on [chapter]. */
    private fun made(chapter: String, pages: Int, controller: NotesController = container.notesController): NoteSet {
        show(controller)
        // Class 9, Science and the chapter set the desk as tapping those chips would.
        vm.onSlotPicked(9, "Science", chapter)
        vm.onPageCountChanged(pages)
        vm.generate()
        waitFor { it is NotesStatus.Preview }
        // Reaching Preview guarantees an open set, which the !! relies on.
        return vm.state.value.openSet!!
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** Clicks [text] on the desk, which scrolls. */
    private fun deskClick(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Waits for the stand-in's answers, which land on the main looper: compose.waitUntil doesn't run it here. */
    private fun waitUntil(condition: () -> Boolean) {
        // Polls every 5 ms for up to 10 s, pumping a frame each round so replies posted to the
        // main looper run. On timeout, check fails with the name of the status it was stuck in.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "still waiting in ${vm.state.value.status::class.simpleName}" }
            Thread.sleep(5)
            frame()
        }
        // One more frame after success lets the screen draw the new state before the test asserts
        // on nodes.
        frame()
    }

    /** Lets the screen catch up; with the clock held, one frame on. */
    private fun frame() {
        // With auto-advance off, waitForIdle alone never moves time, so animations would stall;
        // the clock is moved by hand one frame at a time.
        if (!compose.mainClock.autoAdvance) compose.mainClock.advanceTimeByFrame()
        compose.waitForIdle()
    }

    private fun waitFor(what: (NotesStatus) -> Boolean) = waitUntil { what(vm.state.value.status) }

    /** The clickable nodes that show no text (icon buttons, page thumbnails, arrows). */
    private fun icons(): List<SemanticsNode> =
        compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().filter { SemanticsProperties.Text !in it.config }

    /**
     * A fetched SemanticsNode cannot be clicked directly, so it is found again by its semantics
     * id.
     */
    private fun click(node: SemanticsNode) = compose.onNode(SemanticsMatcher("node ${node.id}") { it.id == node.id }).performClick()

    /**
     * The root's size in pixels, the frame for the fractional bounds checks.
     */
    private val screen get() = compose.onRoot().fetchSemanticsNode().size

    /** The preview's menu: the top-right button. */
    private fun menu(item: String) {
        // Among text-less clickables in the top 15% of the screen, the one reaching furthest right
        // is taken as the menu button.
        click(icons().filter { it.boundsInRoot.top < screen.height * 0.15f }.maxBy { it.boundsInRoot.right })
        click(item)
    }

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    /**
     * Writes a 64x48 JPEG. Readable ones get random greys from 40 to 199, since nextInt's upper
     * bound is excluded, so they have contrast. Unreadable ones are plain white, which the photo
     * test expects to be flagged hard to read. The seed of 1 makes the noise the same on every
     * run.
     */
    private fun jpeg(file: File, readable: Boolean) = file.apply {
        val random = Random(1)
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        for (x in 0 until 64) for (y in 0 until 48) {
            val grey = if (readable) random.nextInt(40, 200) else 255
            bitmap.setPixel(x, y, Color.rgb(grey, grey, grey))
        }
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /** The pages the PDF writer stand-in listed in the file, "%PDF 1:595x842 2:595x842". */
    private fun pdfPages(file: File) = Regex("\\d+:595x842").findAll(file.readText()).count()

    /**
     * Picks Class 9, Science, Motion and 2 pages through the chips and sees the progress text. It
     * then expects a two-page Motion set in Preview that reaches both the library and the notes
     * cache.
     */
    @Test
    fun `notes from the curriculum are planned, generated with progress and saved`() {
        show()
        // The chips exist only once the curriculum has loaded.
        waitUntil { vm.state.value.curriculum.isNotEmpty() }
        click("Class")
        click("9")
        click("Science")
        click("Motion")
        click("2")
        // The progress texts are asserted inside gateway.holding, before generation is let through
        // to finish.
        gateway.holding {
            deskClick("Make my notes")
            compose.onNodeWithText("Making your notes...").assertExists()
            compose.onNodeWithText("Reading the chapter").assertExists()
        }
        waitFor { it is NotesStatus.Preview }
        val set = vm.state.value.openSet!!
        assertEquals("Motion" to 2, set.title to set.pages.size)
        compose.onNodeWithText("Motion").assertExists()
        waitUntil { vm.state.value.library.any { it.id == set.id } }
        // The cached copy must equal the open set, loaded by the teacher's student id and the set
        // id.
        assertEquals(set, runBlocking { container.notesCache.load(session.studentId, set.id) })
    }

    @Test
    fun `notes on a typed topic are read back first, a run is cancelled, and the desk is started over`() {
        show()
        waitUntil { vm.state.value.curriculum.isNotEmpty() }
        deskClick("Type a topic")
        deskClick("Class 8")
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Volcanoes")
        deskClick("Make my notes")
        // The typed topic is read back for confirmation, with 6 pages and the chosen class.
        compose.onNodeWithText("6 pages on \"Volcanoes\" for Class 8?").assertExists()
        gateway.holding {
            deskClick("Yes, make them")
            click("Cancel")
            // Cancel returns to the desk at once, while the gateway is still held.
            assertEquals(NotesStatus.Desk, vm.state.value.status)
        }
        compose.waitForIdle()
        // Still Desk once everything is idle, so the held answers arriving late do not revive the
        // cancelled run.
        assertEquals(NotesStatus.Desk, vm.state.value.status)
        deskClick("Make my notes")
        deskClick("Yes, make them")
        waitFor { it is NotesStatus.Preview }
        val set = vm.state.value.openSet!!
        assertEquals(Triple("Volcanoes", NoteSource.Topic, 6), Triple(set.title, set.source, set.pages.size))

        // Start over drops the typed topic, so a chapter picked next titles the set.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        waitFor { it == NotesStatus.Desk }
        deskClick("Start over")
        click("Class")
        click("8")
        click("Geography")
        click("Agriculture")
        deskClick("Make my notes")
        waitFor { it is NotesStatus.Preview }
        assertEquals("Agriculture" to NoteSource.Curriculum, vm.state.value.openSet!!.let { it.title to it.source })
    }

    @Test
    fun `notes from photos taken and picked, turned, reordered, removed and a warning accepted`() {
        show()
        deskClick("Photos")
        deskClick("Class 7")
        // The activity shadow records the launched intents and returns results, standing in for
        // the camera and gallery apps.
        val host = shadowOf(compose.activity)
        deskClick("Take photos")
        val camera = host.nextStartedActivityForResult
        // The camera intent names the file it should write; the test writes a white JPEG under
        // cacheDir/photos with that name, then returns RESULT_OK as the camera would.
        val output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        jpeg(File(app.cacheDir, "photos/${output.lastPathSegment}"), readable = false)
        host.receiveResult(camera.intent, Activity.RESULT_OK, null)
        waitUntil { vm.shots.value.size == 1 }
        compose.onAllNodesWithText("From gallery").onLast().performClick()
        val gallery = host.nextStartedActivityForResult
        val picked = (1..2).map { Uri.fromFile(jpeg(File.createTempFile("page", ".jpg"), readable = true)) }
        // The two picked files come back as ClipData, the multi-select form, with no single data
        // URI.
        host.receiveResult(gallery.intent, Activity.RESULT_OK, Intent().apply {
            clipData = ClipData.newRawUri(null, picked[0]).apply { addItem(ClipData.Item(picked[1])) }
        })
        waitUntil { vm.shots.value.size == 3 }
        val (taken, first, second) = vm.shots.value
        // Only the camera's plain white shot is flagged hard to read.
        assertEquals(listOf(true, false, false), vm.shots.value.map { it.hardToRead })

        click("Use anyway")
        compose.onAllNodesWithText("Turn")[1].performClick()
        compose.onAllNodesWithText("Earlier")[1].performClick()
        compose.onAllNodesWithText("Remove")[0].performClick()
        // Tracing from [taken, first, second]: Turn[1] turns first by 90, Earlier[1] moves second
        // up to give [taken, second, first], and Remove[0] drops taken, leaving second at 0 and
        // first at 90.
        assertEquals(listOf(second.id to 0, first.id to 90), vm.shots.value.map { it.id to it.rotationDeg })
        assertTrue(taken.id !in vm.shots.value.map { it.id })
        click("Use 2 photos")
        waitUntil { vm.state.value.photos.size == 2 }
        val photo = vm.state.value.photos.first()
        assertEquals("image/jpeg", photo.mimeType)
        // The decoded payload starts with 0xFF, the first byte of a JPEG's start marker.
        assertEquals(0xFF.toByte(), Base64.decode(photo.data, Base64.NO_WRAP)[0])

        deskClick("Make my notes")
        waitFor { it is NotesStatus.Preview }
        assertEquals("Notes from 2 photo(s)" to NoteSource.Photos, vm.state.value.openSet!!.let { it.title to it.source })
    }

    /**
     * Plans a 3-page Glaciers set straight through the client and draws only page 0, so the
     * library holds an incomplete set. Opening it reports pages 1 and 2 missing, and "Keep these
     * 1" previews the single page. Reopening it and tapping "Try the missing 2 again" fills in all
     * three.
     */
    @Test
    fun `an incomplete set reopens as generating, keeps the pages drawn, then retries the missing`() {
        val api = OkHttpNotesApi(StandIns.http, gateway.url)
        val id = runBlocking {
            // The cast throws if planning did not return Ok; runBlocking hands back the note id.
            val planned = api.plan(session, NotesPlanRequest(grade = 8, topic = "Glaciers", pageCount = 3)) as NotesPlanOutcome.Ok
            api.page(session, planned.noteId, 0)
            planned.noteId
        }
        show()
        waitUntil { vm.state.value.library.any { it.id == id } }
        compose.onAllNodesWithText("Glaciers").onLast().performScrollTo().performClick()
        // Of pages 0 to 2 only 0 was drawn, so the missing list is [1, 2].
        waitUntil { vm.state.value.failedPages == listOf(1, 2) }
        compose.onNodeWithText("I got 1 of 3 pages.").assertExists()
        click("Keep these 1")
        waitFor { it is NotesStatus.Preview }
        assertEquals(1, vm.state.value.openSet!!.pages.size)

        compose.activity.onBackPressedDispatcher.onBackPressed()
        waitFor { it == NotesStatus.Desk }
        compose.onAllNodesWithText("Glaciers").onLast().performScrollTo().performClick()
        // Also waits for working to clear, so the retry button is not tapped while the reopen is
        // still busy.
        waitUntil { vm.state.value.failedPages == listOf(1, 2) && !vm.working.value }
        click("Try the missing 2 again")
        waitFor { it is NotesStatus.Preview }
        assertEquals(listOf(0, 1, 2), vm.state.value.openSet!!.pages.map { it.index })
    }

    @Test
    fun `the preview shows a two-page spread, single pages with arrows, and the page rail`() {
        made("Natural resources", 3)
        assertEquals(2 to 1, count("2") to count("3")) // the rail, and the spread's right-hand page
        menu("Single page view")
        // In single-page view, "2" remains only on the rail.
        assertEquals(1, count("2"))
        // The middle band, 30% to 70% of the screen height, where the page arrows sit.
        val middle = { n: SemanticsNode -> n.boundsInRoot.center.y in screen.height * 0.3f..screen.height * 0.7f }
        // Nodes whose right edge is left of this x belong to the page rail.
        val railEdge = with(compose.density) { 132.dp.toPx() }
        click(icons().filter(middle).maxBy { it.boundsInRoot.right }) // next
        assertEquals(1, vm.state.value.currentPage)
        // Rail thumbnails below the top 12%, sorted top to bottom, so rail[2] is page index 2.
        val rail = icons().filter { it.boundsInRoot.right < railEdge && it.boundsInRoot.top > screen.height * 0.12f }.sortedBy { it.boundsInRoot.top }
        click(rail[2])
        assertEquals(2, vm.state.value.currentPage)
        // The leftmost middle icon right of the rail is the previous arrow.
        click(icons().filter(middle).filter { it.boundsInRoot.left > railEdge }.minBy { it.boundsInRoot.left }) // previous
        assertEquals(1, vm.state.value.currentPage)
    }

    @Test
    fun `a page or the set is refined by chip, follow-up, typed text, with updated ribbons and undo`() {
        val set = made("Respiration in organisms", 2)
        // The teacher's lines of the refine transcript, in order; their count is how many asks
        // were sent.
        val turns = { vm.state.value.transcript.filter { it.fromTeacher }.map { it.text } }
        fun settle() = compose.mainClock.advanceTimeBy(600) // the drawer slides up and its list scrolls
        fun drawer() {
            // Opens the drawer only while its header is absent, so calling it with the drawer
            // already up just settles.
            if (count("Refining: ${set.title}") == 0) compose.onAllNodesWithText("Ask Munja to change something...").onFirst().performClick()
            settle()
        }

        // From here on, each frame in waitUntil moves the clock one frame, while settle and
        // advanceTimeBy move it in larger steps.
        compose.mainClock.autoAdvance = false // the drawer and the ribbons go on the clock
        gateway.holding {
            compose.onAllNodesWithText("Simpler language").onFirst().performClick()
            waitFor { it is NotesStatus.Refining }
            settle()
            assertTrue(count("Working on that...") > 0)
        }
        waitUntil { count("Updated") > 0 }
        // 9 is the class made picked, so the simpler-language ask is built for class 9.
        assertEquals(listOf(RefineAsks.simplerInstruction(9)), turns())
        // The answer shows in the drawer, still open, until it folds.
        assertEquals(1, count("Refining: ${set.title}"))
        compose.onNodeWithText(vm.state.value.transcript.last { !it.fromTeacher }.text).assertExists()
        // After 1.6 s the drawer folds while the Updated ribbon stays; 2.7 s more and the ribbon
        // is gone too.
        compose.mainClock.advanceTimeBy(1_600)
        waitUntil { count("Refining: ${set.title}") == 0 }
        assertEquals(1, count("Updated"))
        compose.mainClock.advanceTimeBy(2_700)
        waitUntil { count("Updated") == 0 }

        // The first diagram subject offered for the current page; it later appears as a choice to
        // tap.
        val subject = diagramSubjects(vm.state.value.openSet!!.pages, vm.state.value.currentPage).first()
        compose.onAllNodesWithText("Add a labelled diagram").onFirst().performClick()
        waitUntil { count(subject) > 0 }
        settle()
        click(subject)
        // Three turns by now: the simpler ask, the diagram chip's turn and the picked subject,
        // whose ask comes last.
        waitFor { it is NotesStatus.Preview && turns().size == 3 }
        assertEquals(RefineAsks.diagramOf(subject), turns().last())
        // Kept to check that the whole-set change touched every page and that undo brings these
        // pages back.
        val prior = vm.state.value.openSet!!.pages

        drawer()
        val field = compose.onNode(hasSetTextAction())
        field.performImeAction()
        // Submitting the empty field sends nothing, so the count stays at 3.
        assertEquals(3, turns().size)
        click("Whole set")
        field.performTextInput("Add a table of units")
        field.performImeAction()
        waitFor { it is NotesStatus.Preview && turns().size == 4 }
        assertEquals(RefineScope.WholeSet, vm.state.value.refineScope)
        // With Whole set chosen, the typed ask changes every page, and the scope stays WholeSet.
        assertTrue(vm.state.value.openSet!!.pages.zip(prior).all { (now, before) -> now != before })

        drawer()
        click(NotesViewModel.UNDO_ASK)
        waitFor { it is NotesStatus.Preview && turns().size == 5 }
        assertEquals(prior, vm.state.value.openSet!!.pages)
        // The undo ask is itself recorded as the fifth turn; it restores the earlier pages and
        // leaves nothing to undo.
        assertNull(vm.undoable.value)
    }

    /**
     * Refining once creates a version. The first Restore, backed out with "Keep these pages",
     * leaves the refined pages. The second Restore, confirmed in a dialog naming "Make it
     * shorter", brings back the pages from before that ask.
     */
    @Test
    fun `a version is restored after confirming`() {
        val set = made("Heat", 2)
        vm.refine("Make it shorter")
        waitUntil { vm.state.value.openSet!!.versions.isNotEmpty() && vm.state.value.status is NotesStatus.Preview }
        menu("Versions")
        click("Restore")
        click("Keep these pages")
        assertTrue(vm.state.value.openSet!!.pages != set.pages)
        menu("Versions")
        click("Restore")
        compose.onNodeWithText("Go back to \"Make it shorter\"?").assertExists()
        click("Restore")
        waitUntil { vm.state.value.openSet!!.pages == set.pages }
    }

    @Test
    fun `a set is renamed, duplicated, deleted, and the copy opened from the library`() {
        val set = made("Combustion and flame", 2)
        menu("Rename")
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("Fire notes")
        click("Save")
        waitUntil { vm.state.value.openSet!!.title == "Fire notes" }
        menu("Duplicate")
        waitUntil { vm.state.value.library.any { it.title == "Copy of Fire notes" } }
        menu("Delete")
        click("Delete")
        waitUntil { vm.state.value.library.none { it.id == set.id } }
        // Delete removes the set from both the library and the notes cache.
        assertNull(runBlocking { container.notesCache.load(session.studentId, set.id) })
        compose.onAllNodesWithText("Copy of Fire notes").onLast().performScrollTo().performClick()
        waitFor { it is NotesStatus.Preview }
        // The copy opened from the library keeps the original pages under the new title.
        assertEquals("Copy of Fire notes" to set.pages, vm.state.value.openSet!!.let { it.title to it.pages })
    }

    /**
     * Renames the Light set, opens the earlier Heat set, and only then lets the held rename
     * answer. The stale answer must not retitle the set now open.
     */
    @Test
    fun `a rename that answers after another set is opened leaves that set alone`() {
        val held = CompletableDeferred<Unit>()
        val answered = CompletableDeferred<Unit>()
        // Delegates every call to the container's client except rename, which waits for held and
        // then signals answered once the real call returns.
        val api = object : NotesApi by container.notesApi {
            override suspend fun rename(session: Session, noteId: String, title: String): NotesAckOutcome {
                held.await()
                return container.notesApi.rename(session, noteId, title).also { answered.complete(Unit) }
            }
        }
        // Uses a controller on the wrapped client, reusing the container's auth and session store.
        val first = made("Heat", 2, NotesController(api, container.auth, container.sessionStore))
        vm.backToDesk()
        vm.onSlotPicked(9, "Science", "Light")
        vm.generate()
        waitFor { it is NotesStatus.Preview && vm.state.value.openSet!!.id != first.id }
        vm.rename("Light notes")
        vm.backToDesk()
        vm.openSaved(first.id)
        waitUntil { vm.state.value.openSet?.id == first.id }
        held.complete(Unit)
        waitUntil { answered.isCompleted }
        assertEquals(first.title, vm.state.value.openSet!!.title)
    }

    @Test
    fun `a set is saved as a PDF to Downloads, printed, shown on the projector and sent`() {
        val set = made("Force and pressure", 3)
        val resolver = shadowOf(app.contentResolver)
        // Fixes the ids of inserted rows so the Downloads URIs are predictable; two output streams
        // are registered, at /1 for the save and at /2 for the send.
        resolver.setNextDatabaseIdForInserts(0)
        val saved = (1..2).map { File.createTempFile("saved", ".pdf") }
        saved.forEachIndexed { i, file -> resolver.registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/${i + 1}"), file.outputStream()) }

        click("Share PDF")
        click("Save PDF to this tablet")
        waitUntil { vm.notice.value == SAVED_NOTICE }
        // The single insert is the save; its row files the PDF under Download/ and the exporter's
        // folder.
        val row = resolver.insertStatements.single().contentValues
        assertEquals("Download/${NotesPdfExporter.FOLDER}", row.getAsString(MediaStore.Downloads.RELATIVE_PATH))
        assertEquals(3, pdfPages(saved[0]))

        click("Share PDF")
        click("Print")
        // The print shadow records the adapter as a job, and the test drives its layout callback
        // by hand.
        val job = ShadowPrintManager.jobs.single()
        var info: PrintDocumentInfo? = null
        job.onLayout(null, null, null, object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(result: PrintDocumentInfo, changed: Boolean) { info = result }
        }, null)
        assertEquals(3, info!!.pageCount)
        val printed = File.createTempFile("printed", ".pdf")
        var written: List<PageRange>? = null
        val fd = ParcelFileDescriptor.open(printed, ParcelFileDescriptor.MODE_READ_WRITE) // the adapter closes it
        // PageRange is zero-based, so (1, 2) asks for the second and third pages: two pages
        // written.
        job.onWrite(arrayOf(PageRange(1, 2)), fd, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
            override fun onWriteFinished(pages: Array<out PageRange>) { written = pages.toList() }
        })
        waitUntil { written != null }
        assertEquals(listOf(PageRange(1, 2)) to 2, written to pdfPages(printed))

        click("Share PDF")
        click("Send...")
        waitUntil { host().peekNextStartedActivity() != null }
        val chooser = host().nextStartedActivity
        // The chooser wraps an ACTION_SEND of the PDF; its stream is the second Downloads row,
        // since the first went to the save.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "application/pdf", send.action to send.type)
        assertEquals(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/2"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertEquals(set.title, send.getStringExtra(Intent.EXTRA_SUBJECT))

        click("Share PDF")
        click("Show on the projector")
        click("1 / 3")
        // Tapping the page counter on the projector view moves from 1 / 3 to 2 / 3.
        compose.onNodeWithText("2 / 3").assertExists()
    }

    private fun host() = shadowOf(compose.activity)

    @Test
    fun `a session the gateway refuses twice calls onExpired`() {
        show()
        // Revoked after login, so generating runs into the refused session; generate is called on
        // the view model directly.
        gateway.revoke(session.studentId)
        vm.onSlotPicked(9, "Science", "Motion")
        vm.generate()
        waitUntil { expired }
    }
}
