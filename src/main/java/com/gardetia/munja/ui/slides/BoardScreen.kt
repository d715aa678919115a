package com.gardetia.munja.ui.slides

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gardetia.munja.core.slides.DeckVersion
import com.gardetia.munja.core.slides.SlidesState
import com.gardetia.munja.ui.slides.render.rememberSlideCanvas
import com.gardetia.munja.ui.theme.canvas as canvasColor
import kotlinx.coroutines.delay

const val ADD_CARD_ASK = "Add one more card to this period and re-balance the minutes."

private const val COLLAPSE_AFTER_MS = 1500L

private const val GRID_COLUMNS = 4

private const val RIBBON_AFTER_MS = 2600L

private val GridGap = 16.dp

private val CardFoot = 34.dp

@Composable
fun BoardScreen(
    state: SlidesState,
    vm: SlidesViewModel,
    stages: SlidesStages,
) {
    // With no open deck the screen draws nothing, and none of the state below is created.
    val deck = state.openDeck ?: return
    val canvas = rememberSlideCanvas()
    val notice by vm.notice.collectAsState()
    val undoable by vm.undoable.collectAsState()
    // Captured once, so every version age in the versions sheet is measured from the same moment.
    val todayMs = remember { System.currentTimeMillis() }

    // The opened deck is the view; flipping decks mid-card-view bounces back to the grid.
    var cardView by rememberSaveable(deck.id) { mutableStateOf(false) }
    // Unlike cardView, the menu and sheet flags use plain remember, so they are lost when the
    // activity is recreated.
    var menuOpen by remember { mutableStateOf(false) }

    // The slide index each sheet is open on; `null` closes the sheet.
    var cardSheetSlideIndex by remember { mutableStateOf<Int?>(null) }
    var moveSheetSlideIndex by remember { mutableStateOf<Int?>(null) }
    var minutesSheetSlideIndex by remember { mutableStateOf<Int?>(null) }
    var drawerOpen by remember { mutableStateOf(false) }
    var drawerInitialText by remember { mutableStateOf<String?>(null) }
    var versionSheetOpen by remember { mutableStateOf(false) }
    var pendingRestore by remember { mutableStateOf<DeckVersion?>(null) }
    var retimeDialogOpen by remember { mutableStateOf(false) }
    var shareSheetOpen by remember { mutableStateOf(false) }
    var renameDialogOpen by remember { mutableStateOf(false) }
    var deleteDialogOpen by remember { mutableStateOf(false) }
    var rehearseSheetOpen by remember { mutableStateOf(false) }
    var presentSheetOpen by remember { mutableStateOf(false) }
    var afterPresenting by remember { mutableStateOf(false) }

    // An update the current deck is showing is not "new" any more: once it lands the drawer
    // folds away, and the update flags drop a beat later.
    LaunchedEffect(state.updatedSlides) {
        // A new set of updated slides restarts this effect and cancels any pending delays. The
        // drawer closes 1500 ms after the update and the flags clear 2600 ms later, 4100 ms in
        // all.
        if (state.updatedSlides.isEmpty()) return@LaunchedEffect
        delay(COLLAPSE_AFTER_MS)
        drawerOpen = false
        delay(RIBBON_AFTER_MS)
        vm.clearUpdatedFlags()
    }

    // Back leaves card view for the grid and clears the selected card.
    BackHandler {
        vm.selectSlide(null)
        cardView = false
    }

    Box(Modifier.fillMaxSize().background(canvasColor)) {
        Column(Modifier.fillMaxSize()) {
            BoardTopBar(
                deck = deck,
                cardView = cardView,
                showRehearse = stages.rehearse != null,
                showPresent = stages.present != null,
                onToggleView = {
                    vm.selectSlide(null)
                    cardView = !cardView
                },
                onRehearse = { rehearseSheetOpen = true },
                onPresent = { presentSheetOpen = true },
                onShare = { shareSheetOpen = true },
                onMenu = { menuOpen = true },
            )

            // The minute strip spans the whole deck and stays above both views.
            MinuteStrip(deck = deck, selectedIndex = state.selection, onSelectSlide = { vm.selectSlide(it) })

            // Weight gives the stage whatever height is left between the minute strip and the
            // polish bar.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                if (cardView) {
                    CardViewStage(deck = deck, state = state, canvas = canvas, onSelectSlide = { vm.selectSlide(it) }) { cardView = false }
                } else {
                    BoardGrid(
                        deck = deck,
                        state = state,
                        canvas = canvas,
                        onSelectSlide = { vm.selectSlide(it) },
                        onOpenSlide = { vm.selectSlide(it); cardView = true },
                        onOpenCardSheet = { cardSheetSlideIndex = it },
                        onOpenMinutesSheet = { minutesSheetSlideIndex = it },
                        onRestoreFromAside = { vm.setAside(it, aside = false) },
                        onFillGap = {
                            vm.selectSlide(null)
                            vm.refine(ADD_CARD_ASK)
                            drawerOpen = true
                        },
                    )
                }
            }

            PolishBar(
                state = state,
                deck = deck,
                onOpenDrawer = { drawerOpen = true },
                onRefineSuggestion = { prompt -> drawerInitialText = prompt; drawerOpen = true },
                onDismissBanner = { vm.selectSlide(null) },
            )
        }

        if (menuOpen) {
            BackHandler { menuOpen = false }
            BoardMenu(
                deck,
                { menuOpen = false; versionSheetOpen = true },
                { menuOpen = false; retimeDialogOpen = true },
                { menuOpen = false; vm.duplicateDeck(deck) },
                { menuOpen = false; vm.selectSlide(null); drawerInitialText = null; drawerOpen = true },
                { menuOpen = false; renameDialogOpen = true },
                { menuOpen = false; deleteDialogOpen = true },
                { menuOpen = false },
            )
        }

        // A sheet whose slide has gone away closes itself.
        cardSheetSlideIndex?.let { index ->
            val slide = deck.slideAt(index)
            if (slide == null) {
                // Clearing the index here closes the sheet on the next composition, without it
                // ever being drawn for a missing slide.
                cardSheetSlideIndex = null
            } else {
                BackHandler { cardSheetSlideIndex = null }
                CardMenu(
                    slide,
                    deck.language,
                    { cardSheetSlideIndex = null; vm.selectSlide(index); drawerOpen = true },
                    { cardSheetSlideIndex = null; vm.duplicateSlide(index) },
                    { cardSheetSlideIndex = null; moveSheetSlideIndex = index },
                    { cardSheetSlideIndex = null; vm.setAside(index, true) },
                    { cardSheetSlideIndex = null; vm.splitSlide(index) },
                    { cardSheetSlideIndex = null; vm.deleteSlide(index) },
                    { cardSheetSlideIndex = null },
                )
            }
        }

        moveSheetSlideIndex?.let { index ->
            val slide = deck.slideAt(index)
            if (slide == null) {
                moveSheetSlideIndex = null
            } else {
                BackHandler { moveSheetSlideIndex = null }
                // The move targets are bounded by the count of living slides, not all slides.
                MoveToSheet(slide, deck.livingSlides.size, { moveSheetSlideIndex = null }) { target ->
                    moveSheetSlideIndex = null
                    vm.moveSlide(index, target)
                }
            }
        }

        minutesSheetSlideIndex?.let { index ->
            val slide = deck.slideAt(index)
            if (slide == null) {
                minutesSheetSlideIndex = null
            } else {
                BackHandler { minutesSheetSlideIndex = null }
                // Unlike the other sheets, this one stays open after a change so the seconds can
                // be adjusted repeatedly.
                MinutesSheet(slide, deck, { minutesSheetSlideIndex = null }) { seconds ->
                    vm.setSeconds(index, seconds)
                }
            }
        }

        PolishDrawer(
            drawerOpen,
            state,
            deck,
            canvas,
            undoable,
            drawerInitialText,
            { drawerInitialText = null },
            { drawerOpen = false },
            { versionSheetOpen = true },
            vm::refine,
            vm::retime,
            vm::askLadder,
            vm::undoLastChange,
        )

        // Picking a version closes the list and asks for confirmation before anything is restored.
        if (versionSheetOpen) {
            BackHandler { versionSheetOpen = false }
            VersionsSheet(
                deck,
                todayMs,
                { version -> versionSheetOpen = false; pendingRestore = version },
                { versionSheetOpen = false },
            )
        }

        pendingRestore?.let { version ->
            BackHandler { pendingRestore = null }
            SlidesConfirm(
                "Go back to \"${version.label}\"?",
                "The period you have now is kept as a version too, so you can come back.",
                "Keep this period",
                "Restore",
                { pendingRestore = null },
                { pendingRestore = null; vm.restoreVersion(version) },
                SlidesInk,
            )
        }

        if (retimeDialogOpen) {
            BackHandler { retimeDialogOpen = false }
            RetimeSheet(deck, { retimeDialogOpen = false }) { minutes ->
                retimeDialogOpen = false
                vm.retime(minutes)
            }
        }

        if (shareSheetOpen) {
            BackHandler { shareSheetOpen = false }
            SlidesShareSheet(
                deck,
                stages.present != null,
                vm::runShare,
                { presentSheetOpen = true },
                { shareSheetOpen = false },
            )
        }

        if (renameDialogOpen) {
            BackHandler { renameDialogOpen = false }
            RenameDialog(deck.title, { renameDialogOpen = false }) { title ->
                renameDialogOpen = false
                vm.rename(title)
            }
        }

        if (deleteDialogOpen) {
            BackHandler { deleteDialogOpen = false }
            SlidesConfirm(
                "Delete \"${deck.title}\"?",
                "This one goes for good - there is no undo.",
                "Keep it",
                "Delete",
                { deleteDialogOpen = false },
                { deleteDialogOpen = false; vm.deleteDeck() },
            )
        }

        // When the rehearse stage is absent, the flag stays set but nothing is shown.
        if (rehearseSheetOpen) {
            stages.rehearse?.let { rehearse ->
                rehearse(deck) { rehearseSheetOpen = false }
            }
        }

        // Presenting starts on the selected slide, else on the first living one.
        if (presentSheetOpen) {
            stages.present?.let { present ->
                present(deck, state.selection ?: deck.livingSlides.firstOrNull()?.index ?: 0) {
                    presentSheetOpen = false
                    // Closing the present stage leads straight into the after-presenting stage,
                    // when one is provided.
                    afterPresenting = true
                }
            }
        }

        if (afterPresenting) {
            stages.after?.let { after ->
                after(deck) { afterPresenting = false }
            }
        }

        notice?.let { text ->
            SlidesToast(text.hashCode(), text) { vm.noticeShown() }
        }
    }
}
