/*
 * Draws the slide board for the open deck and passes the user's actions on it to SlidesViewModel.
 * BoardScreen reads SlidesState and the view model's notice and undo flows. It keeps in local
 * Compose state which menu, sheet or dialog is open, and stacks a top bar, minute strip, card grid
 * or card view, and polish bar, with the open overlays drawn over them in the order they are
 * declared. Taps on cards and menu rows mostly just set one of those flags. The confirming action
 * then clears the flag and calls the view model, usually selecting the slide first and then
 * sending a refine ask. Grid cards, aside slots and the add tile share one width formula and the
 * CardFoot height, so every row lines up.
 */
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
import androidx.compose.runtime.MutableState
import com.gardetia.munja.core.slides.Slide
import com.gardetia.munja.core.slides.SlideDeck
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.theme.clayShade
import com.gardetia.munja.ui.theme.faint
import com.gardetia.munja.ui.theme.inputFill
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.surfaceWhite
import com.gardetia.munja.ui.theme.textInk
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.clayPressed
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.poppins
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.key
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import com.gardetia.munja.ui.theme.chipLavender
import com.gardetia.munja.ui.theme.labelMuted
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import com.gardetia.munja.ui.slides.export.SlideDocument
import com.gardetia.munja.ui.slides.render.SlideCanvas
import androidx.compose.foundation.shape.RoundedCornerShape
import com.gardetia.munja.core.slides.SlideLanguage
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.unit.Dp
import com.gardetia.munja.ui.notes.swallowTaps
import com.gardetia.munja.ui.theme.clayCard
import androidx.compose.foundation.horizontalScroll
import androidx.compose.ui.text.style.TextAlign
import com.gardetia.munja.core.slides.SlidesLimits
import com.gardetia.munja.ui.theme.baloo
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.offset
import com.gardetia.munja.core.slides.layout.SlideContext
import com.gardetia.munja.ui.theme.alert

/**
 * Prompt sent through vm.refine when the add-card tile is tapped, after the selection is cleared
 * so the ask covers the whole deck rather than one card.
 */
const val ADD_CARD_ASK = "Add one more card to this period and re-balance the minutes."

/**
 * Delay in milliseconds between a non-empty updatedSlides arriving and the polish drawer closing.
 */
private const val COLLAPSE_AFTER_MS = 1500L

/**
 * Tiles per grid row; also decides which cards may show the pair dot, since only the first three
 * columns have a neighbour to their right.
 */
private const val GRID_COLUMNS = 4

/**
 * Extra delay after the drawer closes before the "Updated" badges are cleared, so they vanish 1500
 * + 2600 = 4100 ms after the update lands.
 */
private const val RIBBON_AFTER_MS = 2600L

/**
 * Space between grid tiles, both across and down; the pair dot is sized to fill exactly this gap.
 */
private val GridGap = 16.dp

/**
 * Height shared by the card footer row, the add tile's bottom spacer and the aside slot's footer,
 * so tiles in one row end at the same line.
 */
private val CardFoot = 34.dp

/**
 * Root of the board. It holds one flag or nullable index per overlay, and each overlay's close
 * callback resets its own flag.
 */
@Composable
fun BoardScreen(
    state: SlidesState,
    vm: SlidesViewModel,
    stages: SlidesStages,
) {
    // With no open deck the screen draws nothing, so every later line may assume a non-null deck.
    val deck = state.openDeck ?: return
    // One canvas instance is handed to the grid, the card view and the drawer, so they all render
    // thumbnails the same way.
    val canvas = rememberSlideCanvas()
    // Notice text from the view model; while it is non-null a toast is shown at the bottom of the
    // overlay stack.
    val notice by vm.notice.collectAsState()
    val undoable by vm.undoable.collectAsState()

    // The opened deck is the view; flipping decks mid-card-view bounces back to the grid.
    var cardView by rememberSaveable(deck.id) { mutableStateOf(false) }
    // The flags below use remember rather than rememberSaveable, so unlike cardView they reset to
    // closed if the activity is recreated.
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
        // An empty set means there is nothing to fold away; returning here also stops
        // clearUpdatedFlags from re-triggering the effect on its own result.
        if (state.updatedSlides.isEmpty()) return@LaunchedEffect
        delay(COLLAPSE_AFTER_MS)
        drawerOpen = false
        delay(RIBBON_AFTER_MS)
        vm.clearUpdatedFlags()
    }

    // Back leaves card view for the grid and clears the selected card; from the grid it returns
    // to the desk.
    BackHandler {
        if (cardView) {
            vm.selectSlide(null)
            cardView = false
        } else {
            vm.backToDesk()
        }
    }

    // Children of this Box are drawn in declaration order, so later overlays sit above earlier
    // ones and the toast sits above all of them.
    Box(Modifier.fillMaxSize().background(canvasColor)) {
        Column(Modifier.fillMaxSize()) {
            // The top bar's back button goes straight to the desk even in card view, unlike the
            // system back key.
            BoardTopBar(
                deck = deck,
                isCardView = cardView,
                showRehearse = stages.rehearse != null,
                showPresent = stages.present != null,
                onBack = { vm.backToDesk() },
                onRehearse = { rehearseSheetOpen = true },
                onPresent = { presentSheetOpen = true },
                onShare = { shareSheetOpen = true },
                onMore = { menuOpen = true },
            )

            // The minute strip spans the whole deck and stays above both views.
            MinuteStrip(deck = deck, selectedIndex = state.selection, onSelect = { vm.selectSlide(it) })

            // Takes all the height left between the minute strip and the polish bar.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                if (cardView) {
                    // The trailing lambda returns to the grid but, unlike system back, leaves the
                    // selection as it is.
                    CardViewStage(deck = deck, state = state, canvas = canvas, onSelect = { vm.selectSlide(it) }) { cardView = false }
                } else {
                    // In the grid, a first tap selects a card and a tap on an already selected
                    // card opens card view through onOpenCard.
                    BoardGrid(
                        deck = deck,
                        state = state,
                        canvas = canvas,
                        onSelect = { vm.selectSlide(it) },
                        onOpenCard = { vm.selectSlide(it); cardView = true },
                        onCardMenu = { cardSheetSlideIndex = it },
                        onMinutes = { minutesSheetSlideIndex = it },
                        onBringBack = { vm.setAside(it, aside = false) },
                        onAddCard = {
                            vm.selectSlide(null)
                            vm.refine(ADD_CARD_ASK)
                            drawerOpen = true
                        },
                    )
                }
            }

            // A chip seeds the drawer with its prompt through drawerInitialText before opening it;
            // onOpen opens the drawer with no seeded text.
            PolishBar(
                state = state,
                deck = deck,
                onOpen = { drawerOpen = true },
                onChip = { prompt -> drawerInitialText = prompt; drawerOpen = true },
                onClearSelection = { vm.selectSlide(null) },
            )
        }

        // The BackHandler is composed only while the menu is open. Because it registers after the
        // root handler, back closes the menu instead of leaving the board.
        if (menuOpen) {
            BackHandler { menuOpen = false }
            // Arguments are positional: versions, retime, duplicate, the Marathi ask, rename,
            // delete, dismiss. Each one closes the menu before doing its own work.
            BoardMenu(
                deck,
                { menuOpen = false; versionSheetOpen = true },
                { menuOpen = false; retimeDialogOpen = true },
                { menuOpen = false; vm.duplicate(deck.id) },
                { menuOpen = false; vm.selectSlide(null); drawerInitialText = PolishAsks.MARATHI; drawerOpen = true },
                { menuOpen = false; renameDialogOpen = true },
                { menuOpen = false; deleteDialogOpen = true },
                { menuOpen = false },
            )
        }

        // A sheet whose slide has gone away closes itself.
        cardSheetSlideIndex?.let { index ->
            val slide = deck.slideAt(index)
            // The index is re-checked on each composition; if slideAt returns null, the sheet
            // index is reset and nothing is drawn for it.
            if (slide == null) {
                cardSheetSlideIndex = null
            } else {
                BackHandler { cardSheetSlideIndex = null }
                // Each action closes this sheet first. Polish, duplicate, make-optional and remove
                // also select the card before refining, while set-aside toggles slide.aside
                // directly.
                CardMenu(
                    slide,
                    deck.language,
                    { cardSheetSlideIndex = null; vm.selectSlide(index); drawerOpen = true },
                    { cardSheetSlideIndex = null; vm.selectSlide(index); vm.refine(CardMenuAsks.duplicate(slide)) },
                    { cardSheetSlideIndex = null; moveSheetSlideIndex = index },
                    { cardSheetSlideIndex = null; vm.selectSlide(index); vm.refine(CardMenuAsks.makeOptional(slide)) },
                    { cardSheetSlideIndex = null; vm.setAside(index, !slide.aside) },
                    { cardSheetSlideIndex = null; vm.selectSlide(index); vm.refine(CardMenuAsks.remove(slide)) },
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
                // The number of positions offered is the count of living slides, and the chosen
                // target is passed on 1-based, as shown on the chips.
                MoveToSheet(slide, deck.livingSlides.size, { moveSheetSlideIndex = null }) { target ->
                    moveSheetSlideIndex = null
                    vm.selectSlide(index)
                    vm.refine(CardMenuAsks.moveTo(slide, target))
                }
            }
        }

        minutesSheetSlideIndex?.let { index ->
            val slide = deck.slideAt(index)
            if (slide == null) {
                minutesSheetSlideIndex = null
            } else {
                BackHandler { minutesSheetSlideIndex = null }
                // The sheet stays open while minutes are stepped; each step writes through
                // vm.setSeconds straight away, and only the sheet's close callback clears the
                // index.
                MinutesSheet(slide, deck, { minutesSheetSlideIndex = null }) { seconds ->
                    vm.setSeconds(index, seconds)
                }
            }
        }

        // Unlike the other overlays, the drawer is always composed and receives drawerOpen as a
        // value. The seventh argument resets drawerInitialText to null when it is invoked.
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

        // The versions sheet only picks a version; restoring waits for the confirm dialog below,
        // which pendingRestore drives.
        if (versionSheetOpen) {
            BackHandler { versionSheetOpen = false }
            VersionsSheet(
                deck,
                // Read as the sheet is drawn, so version ages run from now, not from when the board opened.
                System.currentTimeMillis(),
                { version -> versionSheetOpen = false; pendingRestore = version },
                { versionSheetOpen = false },
            )
        }

        // Drawn after the versions sheet, so the confirm appears above it; choosing Restore clears
        // the pending version before calling restoreVersion.
        pendingRestore?.let { version ->
            BackHandler { pendingRestore = null }
            SlidesConfirm(
                "Go back to \"${version.label}\"?",
                "The period you have now is kept as a version too, so you can come back.",
                "Keep this period",
                "Restore",
                { pendingRestore = null },
                { pendingRestore = null; vm.restoreVersion(version) },
                slidesInk,
            )
        }

        // RetimeSheet passes minutes, and those go straight to vm.retime once the sheet has
        // closed.
        if (retimeDialogOpen) {
            BackHandler { retimeDialogOpen = false }
            RetimeSheet(deck, { retimeDialogOpen = false }) { minutes ->
                retimeDialogOpen = false
                vm.retime(minutes)
            }
        }

        if (shareSheetOpen) {
            BackHandler { shareSheetOpen = false }
            // The share sheet is told whether presenting exists. Its present callback opens the
            // present stage without resetting shareSheetOpen.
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
            // RenameDialog passes the trimmed title; the dialog closes before vm.rename is called.
            RenameDialog(deck.title, { renameDialogOpen = false }) { title ->
                renameDialogOpen = false
                vm.rename(title)
            }
        }

        if (deleteDialogOpen) {
            BackHandler { deleteDialogOpen = false }
            // Delete is confirmed in this dialog and then vm.deleteOpen acts on whatever deck is
            // open, without passing an id.
            SlidesConfirm(
                "Delete \"${deck.title}\"?",
                "This one goes for good - there is no undo.",
                "Keep it",
                "Delete",
                { deleteDialogOpen = false },
                { deleteDialogOpen = false; vm.deleteOpen() },
            )
        }

        // The rehearse stage is a nullable function; when it is absent, the flag can be set but
        // nothing is drawn.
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
                    // Closing the present stage chains into the after stage by setting
                    // afterPresenting.
                    afterPresenting = true
                }
            }
        }

        if (afterPresenting) {
            // The after stage gets the deck and a callback that clears afterPresenting; if
            // stages.after is null, the flag stays set and nothing shows.
            stages.after?.let { after ->
                after(deck) { afterPresenting = false }
            }
        }

        notice?.let { text ->
            SlidesToast(text.hashCode(), text) { vm.noticeShown() }
        }
    }
}

private fun isMenuOpen(menu: MutableState<Boolean>): Boolean = menu.value

private fun setMenuOpen(menu: MutableState<Boolean>, open: Boolean) {
    menu.value = open
}

private fun isDuplicateOpen(open: MutableState<Boolean>): Boolean = open.value

private fun setDuplicateOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun readSlideIndex(opened: MutableState<Int?>): Int? = opened.value

private fun readMoveIndex(beforeIndex: MutableState<Int?>): Int? = beforeIndex.value

private fun readPendingIndex(selectedIndex: MutableState<Int?>): Int? = selectedIndex.value

private fun isSheetOpen(open: MutableState<Boolean>): Boolean = open.value

private fun setSheetOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun readVersionLabel(label: MutableState<String>): String = label.value


private fun isRestoreOpen(open: MutableState<Boolean>): Boolean = open.value

private fun setRestoreOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun readSelectedVersion(selected: MutableState<DeckVersion?>): DeckVersion? = selected.value

private fun isRetimeOpen(open: MutableState<Boolean>): Boolean = open.value

private fun setRetimeOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun isTitleEditOpen(open: MutableState<Boolean>): Boolean = open.value

private fun setTitleEditOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun isRenameOpen(open: MutableState<Boolean>): Boolean = open.value

private fun setRenameOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun isDeleteOpen(open: MutableState<Boolean>): Boolean = open.value

private fun setDeleteOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun isMoveOpen(open: MutableState<Boolean>): Boolean = open.value

private fun setMoveOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun isPlayOpen(open: MutableState<Boolean>): Boolean = open.value

private fun setPlayOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun isSecondsOpen(open: MutableState<Boolean>): Boolean = open.value

private fun setSecondsOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun closeMenuOrBack(model: SlidesViewModel, menu: MutableState<Boolean>) {
    if (isMenuOpen(menu)) setMenuOpen(menu, false) else model.backToDesk()
}

private fun closeMenuOrLeave(model: SlidesViewModel, menu: MutableState<Boolean>) {
    if (isMenuOpen(menu)) setMenuOpen(menu, false) else model.backToDesk()
}

private fun selectSlideAndOpenSheet(
    model: SlidesViewModel,
    index: Int,
    opened: MutableState<Int?>,
    sheetOpen: MutableState<Boolean>,
) {
    setSlideIndex(opened, null)
    model.selectSlide(index)
    setSheetOpen(sheetOpen, true)
}

private fun refineDuplicate(model: SlidesViewModel, index: Int, slide: Slide, opened: MutableState<Int?>) {
    setSlideIndex(opened, null)
    model.selectSlide(index)
    model.refine(CardMenuAsks.duplicate(slide))
}

private fun moveTargetSelected(
    index: Int,
    opened: MutableState<Int?>,
    beforeIndex: MutableState<Int?>,
) {
    setSlideIndex(opened, null)
    setMoveIndex(beforeIndex, index)
}

private fun refineMakeOptional(model: SlidesViewModel, index: Int, slide: Slide, opened: MutableState<Int?>) {
    setSlideIndex(opened, null)
    model.selectSlide(index)
    model.refine(CardMenuAsks.makeOptional(slide))
}

private fun toggleAside(model: SlidesViewModel, index: Int, slide: Slide, opened: MutableState<Int?>) {
    setSlideIndex(opened, null)
    model.setAside(index, !slide.aside)
}

private fun refineRemove(model: SlidesViewModel, index: Int, slide: Slide, opened: MutableState<Int?>) {
    setSlideIndex(opened, null)
    model.selectSlide(index)
    model.refine(CardMenuAsks.remove(slide))
}

private fun refineMoveTo(
    model: SlidesViewModel,
    index: Int,
    slide: Slide,
    beforeIndex: MutableState<Int?>,
    target: Int,
) {
    setMoveIndex(beforeIndex, null)
    model.selectSlide(index)
    model.refine(CardMenuAsks.moveTo(slide, target))
}

private fun restoreSelectedVersion(model: SlidesViewModel, version: DeckVersion, selected: MutableState<DeckVersion?>) {
    setSelectedVersion(selected, null)
    model.restoreVersion(version)
}

private fun retimeSlide(model: SlidesViewModel, retimeOpen: MutableState<Boolean>, seconds: Int) {
    setRetimeOpen(retimeOpen, false)
    model.retime(seconds)
}

private fun renameDeck(model: SlidesViewModel, open: MutableState<Boolean>, name: String) {
    setRenameOpen(open, false)
    model.rename(name)
}

private fun confirmDelete(model: SlidesViewModel, open: MutableState<Boolean>) {
    setDeleteOpen(open, false)
    model.deleteOpen()
}

private fun checkSeconds(
    state: SlidesState,
    play: MutableState<Boolean>,
    seconds: MutableState<Boolean>,
) {
    setPlayOpen(play, false)
    if (state.actualSeconds.isNotEmpty()) setSecondsOpen(seconds, true)
}

private fun duplicateDeck(model: SlidesViewModel, deck: SlideDeck, open: MutableState<Boolean>) {
    setDuplicateOpen(open, false)
    model.duplicate(deck.id)
}

private fun openNewVersion(
    model: SlidesViewModel,
    duplicate: MutableState<Boolean>,
    label: MutableState<String>,
    sheetOpen: MutableState<Boolean>,
) {
    setDuplicateOpen(duplicate, false)
    model.selectSlide(null)
    setVersionLabel(label, "\u092e\u0930\u093e\u0920\u0940 version")
    setSheetOpen(sheetOpen, true)
}

// Top bar of the board: back button, deck title and meta line, optional rehearse and
// present actions, and share and more buttons.
@Composable
private fun BoardTopBar(
    deck: SlideDeck,
    isCardView: Boolean,
    showRehearse: Boolean,
    showPresent: Boolean,
    onBack: () -> Unit,
    onRehearse: () -> Unit,
    onPresent: () -> Unit,
    onShare: () -> Unit,
    onMore: () -> Unit,
) {
    // Left to right: back, title and meta, optional Rehearse, share, optional Present, and more;
    // the title column takes the width the buttons leave.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .mjTap(onClick = onBack)
                .clayPressed(inputFill, CircleShape)
                .size(44.dp),
            contentAlignment = Alignment.Center,
        ) {
            MIcon("chevL", size = 17.dp, color = muted)
        }
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            Text(
                deck.title,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = poppins,
                color = textInk,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            val meta = deckMeta(deck)
            // In card view the meta line gains a "Card view · " prefix, for example "Card view · "
            // followed by the deckMeta text.
            val metaWithFlag = if (isCardView) "Card view · $meta" else meta
            Text(
                metaWithFlag,
                fontSize = 12.5.sp,
                fontFamily = inter,
                color = faint,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(14.dp))
        // Rehearse and Present each bring their own trailing spacer, so hiding one leaves no extra
        // gap.
        if (showRehearse) {
            Text(
                "Rehearse",
                fontSize = 14.sp, fontFamily = inter, fontWeight = FontWeight.SemiBold,
                color = slidesInk,
                modifier = Modifier
                    .mjTap(onClick = onRehearse)
                    .clayChip(surfaceWhite, clayShade, CircleShape, 7.dp)
                    .padding(horizontal = 18.dp, vertical = 11.dp),
            )
            Spacer(Modifier.width(10.dp))
        }
        Box(
            modifier = Modifier
                .mjTap(onClick = onShare)
                .clayPressed(inputFill, CircleShape)
                .size(44.dp),
            contentAlignment = Alignment.Center,
        ) {
            MIcon("share", size = 17.dp, color = muted)
        }
        Spacer(Modifier.width(10.dp))
        if (showPresent) {
            SlidesPillButton("Present", icon = "eye", onClick = onPresent)
            Spacer(Modifier.width(10.dp))
        }
        Box(
            modifier = Modifier
                .mjTap(onClick = onMore)
                .clayPressed(inputFill, CircleShape)
                .size(44.dp),
            contentAlignment = Alignment.Center,
        ) {
            MIcon("dots", size = 17.dp, color = muted)
        }
    }
}

// Draws the minute strip: a period label, one weighted segment per living slide,
// a spare segment, and a readout, with a hatch for optional slides.
@Composable
private fun MinuteStrip(
    deck: SlideDeck,
    selectedIndex: Int?,
    onSelect: (Int) -> Unit,
) {
    // Only living slides get segments; set-aside slides are left out of the strip.
    val slides = deck.livingSlides
    // The strip measures planned plus spare seconds, floored at 1 so the divisions below never
    // divide by zero on an empty deck.
    val total = (deck.plannedSeconds + deck.spareSeconds).coerceAtLeast(1)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp)
            .height(44.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label shows the period length chosen for the deck, not the sum of the slide times.
        Text(
            "${deck.durationMinutes}-minute period",
            color = labelMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            fontFamily = poppins,
        )
        Spacer(Modifier.width(14.dp))
        // The weighted strip itself, in a clay-pressed tray.
        Row(
            modifier = Modifier
                .weight(1f)
                .clayPressed(inputFill, CircleShape)
                .height(20.dp)
                .padding(3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // key ties each segment's animation state to the slide index, so reordering or
            // removing slides does not hand one slide's animated width to another.
            slides.forEach { slide ->
                key(slide.index) {
                    // Each segment's weight is its share of the total. Example: 2400 planned plus
                    // 300 spare gives 2700, and a 600-second slide gets 600 / 2700 ≈ 0.222; a
                    // 0-second slide still counts as 1 second.
                    val animW by animateFloatAsState(
                        targetValue = slide.seconds.coerceAtLeast(1).toFloat() / total,
                        animationSpec = tween(240),
                        label = "stripWeight",
                    )
                    // The selected segment is filled with the accent colour instead of its act
                    // tint.
                    val selected = selectedIndex == slide.index
                    Box(
                        modifier = Modifier
                            .weight(animW.coerceAtLeast(0.001f))
                            .fillMaxHeight()
                            .padding(horizontal = 0.7.dp)
                            .clip(CircleShape)
                            .background(if (selected) slidesAccent else actTint(slide.act))
                            .then(if (slide.optional) Modifier.hatched() else Modifier)
                            .mjTap { onSelect(slide.index) },
                    )
                }
            }
            // The spare animation is set up before the if, so its state survives while spare
            // seconds drop to zero and come back.
            val animSpare by animateFloatAsState(
                targetValue = deck.spareSeconds.toFloat() / total,
                animationSpec = tween(240),
                label = "spareWeight",
            )
            // Example: 300 spare of 2700 gives a lavender segment weighted 0.111 at the end of the
            // tray; with no spare, no segment is drawn.
            if (deck.spareSeconds > 0) {
                Box(
                    modifier = Modifier
                        .weight(animSpare.coerceAtLeast(0.001f))
                        .fillMaxHeight()
                        .padding(horizontal = 0.7.dp)
                        .clip(CircleShape)
                        .background(chipLavender),
                )
            }
        }
        Spacer(Modifier.width(14.dp))
        Text(
            stripReadout(deck),
            color = slidesInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            fontFamily = poppins, maxLines = 1,
        )
    }
}

/** Diagonal white hatch drawn behind the content; used for optional slides. */
private fun Modifier.hatched(): Modifier = this.drawBehind {
    // Lines are spaced 6 dp apart and drawn 1.6 dp wide in 75% white. Because the modifier follows
    // the background in the chain, the stripes land on top of the act tint.
    val gap = 6.dp.toPx()
    val stroke = 1.6.dp.toPx()
    // Each line runs from the bottom at x up to the top at x + height, which is a 45° diagonal.
    // Starting at -height makes the first line reach the top-left corner.
    var x = -size.height
    // Example: a 14 dp tall and 100 dp wide segment gets lines at x = -14, -8, … 94, which is 19
    // lines.
    while (x < size.width) {
        drawLine(
            color = Color.White.copy(alpha = 0.75f),
            start = Offset(x, size.height),
            end = Offset(x + size.height, 0f),
            strokeWidth = stroke,
        )
        x += gap
    }
}

/**
 * Lays out the board as a scrolling grid of GRID_COLUMNS-wide rows: living cards first, then
 * set-aside slots, then one add-card tile.
 */
@Composable
private fun BoardGrid(
    deck: SlideDeck,
    state: SlidesState,
    canvas: SlideCanvas,
    onSelect: (Int) -> Unit,
    onOpenCard: (Int) -> Unit,
    onCardMenu: (Int) -> Unit,
    onMinutes: (Int) -> Unit,
    onBringBack: (Int) -> Unit,
    onAddCard: () -> Unit,
) {
    // The layout context is rebuilt only when the deck changes, and is then shared by every card's
    // thumbnail.
    val context = remember(deck) { SlideDocument.contextOf(deck) }
    val cards = deck.livingSlides
    val asides = deck.asideSlides
    // Example for the width set below: an 800 dp wide board gives (800 - 44 - 16 × 3) / 4 = 177 dp
    // per tile.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Four tiles per row, after the 22.dp padding on both sides and the gaps between them.
        val width = (maxWidth - 44.dp - GridGap * (GRID_COLUMNS - 1)) / GRID_COLUMNS
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(GridGap),
        ) {
            // The trailing null stands for the add-card tile, placed after the cards and asides.
            val tiles = cards + asides + listOf<Slide?>(null)
            // Example: 5 living cards and 2 asides make 8 tiles, which is two full rows with the
            // add tile last; 6 and 2 make 9 tiles, putting the add tile alone on a third row.
            for (row in tiles.chunked(GRID_COLUMNS)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(GridGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    // column is the position within the row, so the pair-dot check works per row
                    // rather than by slide index.
                    for ((column, slide) in row.withIndex()) {
                        when {
                            slide == null -> AddTile(width, onAddCard)
                            // Set-aside slides get a plain slot instead of a thumbnail. Each
                            // callback is remembered per slide, so the same lambda is reused while
                            // the slide and callback are unchanged.
                            slide.aside -> AsideSlot(
                                slide, width, deck.language, remember(onBringBack, slide) { { onBringBack(slide.index) } },
                            )
                            else -> BoardCard(
                                slide = slide,
                                deck = deck,
                                cardW = width,
                                canvas = canvas,
                                ctx = context,
                                selected = state.selection == slide.index,
                                recentlyEdited = slide.index in state.updatedSlides,
                                showPairDot = slide.pairedWithNext && column < GRID_COLUMNS - 1,
                                onTap = remember(onSelect, slide) { { onSelect(slide.index) } },
                                onOpen = remember(onOpenCard, slide) { { onOpenCard(slide.index) } },
                                onMenu = remember(onCardMenu, slide) { { onCardMenu(slide.index) } },
                                onMinutes = remember(onMinutes, slide) { { onMinutes(slide.index) } },
                            )
                        }
                    }
                }
            }
            // Bottom slack after the last row, added on top of the Column's own 22 dp padding.
            Spacer(Modifier.height(8.dp))
        }
    }
}

// Footer row of a slide card: number chip, block glyph, title, act dot and a tappable time chip.
@Composable
private fun CardFootRow(
  slide: Slide,
  language: SlideLanguage,
  onMinutes: () -> Unit,
) {
  // Fixed at CardFoot so it lines up with the foot spacers in AddTile and the footer in AsideSlot.
  Row(
    modifier = Modifier.height(CardFoot),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Box(
      modifier = Modifier
        .clayChip(tint = slidesTint, shadeInk = slidesInk, shape = RoundedCornerShape(8.dp))
        .size(20.dp),
      contentAlignment = Alignment.Center,
    ) {
      // slide.index is 0-based, so the chip shows index + 1, for example "3" for index 2.
      Text((slide.index + 1).toString(), color = slidesInk, fontSize = 10.sp, fontFamily = inter, fontWeight = FontWeight.Bold)
    }
    Spacer(Modifier.width(6.dp))
    // The glyph name comes from blockGlyph for the slide's block type and is drawn in the muted
    // colour.
    MIcon(blockGlyph(slide.blockType), size = 13.dp, color = muted)
    Spacer(Modifier.width(6.dp))
    Text(
      slide.title, modifier = Modifier.weight(1f), color = textInk,
      fontSize = 11.sp, fontFamily = inter, fontWeight = FontWeight.Medium, maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )
    Spacer(Modifier.width(6.dp))
    Box(
      Modifier.size(7.dp).clip(CircleShape).background(actInk(slide.act)),
    )
    Spacer(Modifier.width(6.dp))
    // The same chip opens the minutes sheet; optional slides get " · optional" after the minutes
    // label.
    val baseMin = minutesLabel(slide.minutes, language)
    Text(
      if (slide.optional) "$baseMin · optional" else baseMin,
      modifier = Modifier.mjTap(onClick = onMinutes).clayChip(
        tint = slidesTint, shadeInk = slidesInk, shape = CircleShape,
      ).padding(horizontal = 8.dp, vertical = 4.dp),
      color = slidesInk, fontSize = 10.sp, fontFamily = inter, fontWeight = FontWeight.SemiBold,
      maxLines = 1,
    )
  }
}

/**
 * Tile that asks for one more card; it copies BoardCard's 3 dp inset, thumbnail height, 7 dp gap
 * and foot height so it lines up in its row.
 */
@Composable
private fun AddTile(width: Dp, onClick: () -> Unit) {
    Column(Modifier.width(width).padding(3.dp)) {
        // The 6 dp less than the width matches the 3 dp padding on each side, and the height comes
        // from the same slideHeightFor the thumbnails use.
        Box(
            Modifier.width(width - 6.dp).height(slideHeightFor(width - 6.dp))
                .mjTap(onClick = onClick)
                .clayPressed(inputFill, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                MIcon("plus", 15.dp, muted)
                Spacer(Modifier.width(7.dp))
                Text("Add a card", color = muted, fontSize = 12.sp,
                    fontFamily = inter, fontWeight = FontWeight.SemiBold)
            }
        }
        Spacer(Modifier.height(7.dp))
        Spacer(Modifier.height(CardFoot))   // leaves room for the card foot
    }
}

// ── overlays ─────────────────────────────────────────────────────────────
@Composable
private fun Sheet(
    sheetWidth: Dp,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Dimmed backdrop; tapping it dismisses the sheet.
    Box(
        Modifier.fillMaxSize().background(textInk.copy(alpha = 0.28f)).mjTap(onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // swallowTaps keeps taps inside the card from reaching the backdrop's dismiss. The outer
        // padding keeps the card 24 dp from the screen edges, and widthIn caps it at sheetWidth.
        Column(
            modifier = Modifier.swallowTaps()
                .padding(horizontal = 24.dp, vertical = 24.dp)
                .widthIn(max = sheetWidth)
                .clayCard(RoundedCornerShape(26.dp), elevation = 24.dp)
                .padding(horizontal = 24.dp, vertical = 24.dp),
            content = content,
        )
    }
}

/**
 * Picks a new 1-based position for a card; onMove gets the chosen number, never the card's current
 * one.
 */
@Composable
private fun MoveToSheet(
    slide: Slide,
    cardCount: Int,
    onClose: () -> Unit,
    onMove: (Int) -> Unit,
) {
    Sheet(sheetWidth = 420.dp, onDismiss = onClose) {
        Text(
            "Where should card ${slide.index + 1} go?",
            color = textInk,
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = baloo,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "Munja re-balances the minutes around it and tells you what moved.",
            color = muted,
            fontSize = 13.sp,
            fontFamily = inter,
            lineHeight = 18.sp,
        )
        Spacer(Modifier.height(16.dp))
        Row(
            horizontalArrangement = slidesChipGap,
            verticalAlignment = Alignment.Top,
            modifier = Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 4.dp),
        ) {
            // One chip per living card, numbered from 1; with a cardCount of 0 the range is empty
            // and no chips are shown.
            for (i in 1..cardCount) {
                // Example: a slide at index 2 with 6 cards shows chips 1 to 6 with chip 3 on, and
                // tapping chip 3 does nothing.
                SlidesChoiceChip(label = "$i", on = i == slide.index + 1) {
                    if (i != slide.index + 1) onMove(i)
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        SlidesGhostText("Not now", modifier = Modifier.align(Alignment.End), onClick = onClose)
    }
}

/**
 * Steps a slide's length a minute at a time. The sheet reads slide and deck anew on each
 * composition, so the label and readout follow each change.
 */
@Composable
private fun MinutesSheet(
    slide: Slide,
    deck: SlideDeck,
    onClose: () -> Unit,
    onSeconds: (Int) -> Unit,
) {
    // Upper bound for this block type, used only to enable or disable the plus key.
    val max = SlidesLimits.maxSecondsFor(slide.blockType)
    Sheet(sheetWidth = 400.dp, onDismiss = onClose) {
        Text(
            "How long is card ${slide.index + 1}?",
            color = textInk,
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = baloo,
        )
        Spacer(Modifier.height(18.dp))
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        ) {
            // Minus key: one minute shorter, never below a minute.
            MinuteKey(true, slide.seconds > 60) {
                // Example: at 180 seconds, the minus key sends 120 and the plus key sends 240 when
                // 180 is below the block's maximum.
                onSeconds(slide.seconds - 60)
            }
            Text(
                minutesLabel(slide.minutes, deck.language),
                color = slidesInk,
                fontSize = 40.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = baloo,
                textAlign = TextAlign.Center,
                modifier = Modifier.widthIn(min = 150.dp),
            )
            // Plus key: one minute longer, up to the block type's ceiling.
            MinuteKey(false, slide.seconds < max) {
                onSeconds(slide.seconds + 60)
            }
        }
        Spacer(Modifier.height(12.dp))
        // The deck-wide readout sits under the label, so the effect on the whole period shows as
        // minutes change.
        Text(
            stripReadout(deck),
            color = muted,
            fontSize = 13.sp,
            fontFamily = inter,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )
        Spacer(Modifier.height(18.dp))
        SlidesGhostText("Done", modifier = Modifier.align(Alignment.End), onClick = onClose)
    }
}

/** Round key that shows a dash when minus and a plus otherwise; tappable only when active. */
@Composable
private fun MinuteKey(minus: Boolean, active: Boolean, onClick: () -> Unit) {
    // mjTap receives enabled = active, so an inactive key ignores taps, while its icon turns
    // faint.
    Box(
        modifier = Modifier
            .mjTap(enabled = active, onClick = onClick)
            .clayPressed(fill = inputFill, shape = CircleShape)
            .size(52.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A minus key shows a short, round-ended bar instead of the plus icon.
        if (minus) {
            Box(
                modifier = Modifier
                    .width(17.dp)
                    .height(2.5.dp)
                    .clip(CircleShape)
                    .background(if (active) slidesInk else faint)
            )
        } else {
            MIcon("plus", size = 19.dp, color = if (active) slidesInk else faint)
        }
    }
}

/** RetimeSheet — re-pick the duration for an existing deck. */
@Composable
private fun RetimeSheet(deck: SlideDeck, onClose: () -> Unit, onRetime: (Int) -> Unit) {
    Sheet(sheetWidth = 460.dp, onDismiss = onClose) {
        Text(
            "How long have you got?",
            color = textInk,
            fontFamily = baloo,
            fontWeight = FontWeight.Bold,
            fontSize = 21.sp
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "I'll re-plan the period for the new length and say what changed. The version you have now is kept.",
            color = muted,
            fontFamily = inter,
            fontSize = 13.sp,
            lineHeight = 18.sp
        )
        Spacer(Modifier.height(16.dp))
        Row(
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(vertical = 4.dp),
            horizontalArrangement = slidesChipGap,
            verticalAlignment = Alignment.Top
        ) {
            // Chips run through the standard duration options followed by DOUBLE_PERIOD, with the
            // deck's current length shown as on.
            for (min in SlidesLimits.DURATION_OPTIONS + SlidesLimits.DOUBLE_PERIOD) {
                SlidesChoiceChip("$min min", on = min == deck.durationMinutes) {
                    // Tapping the current length does nothing; any other choice is passed on in
                    // minutes.
                    if (min != deck.durationMinutes) onRetime(min)
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        SlidesGhostText("Not now", onClick = onClose, modifier = Modifier.align(Alignment.End))
    }
}

// Modal card for renaming; tapping the dimmed backdrop dismisses it.
@Composable
private fun RenameDialog(initial: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // remember has no key, so initial is read only the first time the dialog is composed.
    val text = remember { mutableStateOf(initial) }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(textInk.copy(alpha = 0.28f))
            .mjTap(onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // imePadding lifts the card above the on-screen keyboard, and swallowTaps stops taps on
        // the card from reaching the backdrop's dismiss.
        Column(
            modifier = Modifier
                .swallowTaps()
                .imePadding()
                .padding(24.dp)
                .widthIn(max = 460.dp)
                .clayCard(shape = RoundedCornerShape(26.dp), elevation = 24.dp)
                .padding(26.dp),
        ) {
            Text("Rename", fontFamily = baloo, fontWeight = FontWeight.Bold, fontSize = 21.sp, color = textInk)
            Spacer(Modifier.height(14.dp))
            // Inset pill field (recessed clayPressed) holding the text field.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clayPressed(fill = inputFill, shape = RoundedCornerShape(20.dp))
                    .height(54.dp)
                    .padding(horizontal = 18.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder is drawn in the same Box under the field and shows only while
                // the text is empty.
                if (text.value.isEmpty()) {
                    Text("Name this period...", fontFamily = inter, fontSize = 14.5.sp, color = faint)
                }
                // take(MAX_TITLE) caps the length, so pasted text longer than 64 characters is cut off
                // rather than rejected. Both Done here and Save below pass the trimmed text, so
                // typing only spaces confirms an empty string.
                BasicTextField(
                    value = text.value,
                    onValueChange = { text.value = it.take(SlidesLimits.MAX_TITLE) },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(fontFamily = inter, fontWeight = FontWeight.Medium, fontSize = 15.sp, color = textInk),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { onConfirm(text.value.trim()) }),
                    cursorBrush = SolidColor(slidesAccent),
                )
            }
            Spacer(Modifier.height(18.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.weight(1f))
                SlidesGhostText("Cancel", onClick = onDismiss)
                Spacer(Modifier.width(12.dp))
                // Cancel and a tap on the backdrop both dismiss without calling onConfirm, so the
                // typed text is dropped.
                SlidesPillButton("Save", onClick = { onConfirm(text.value.trim()) })
            }
        }
    }
}

private fun setSelectedVersion(
    state: MutableState<DeckVersion?>,
    version: DeckVersion?,
) {
    state.value = version
}

private fun setVersionLabel(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun setSlideIndex(
    state: MutableState<Int?>,
    value: Int?,
) {
    state.value = value
}

private fun setMoveIndex(
    state: MutableState<Int?>,
    value: Int?,
) {
    state.value = value
}

private fun setThirdOptionalInt(
    state: MutableState<Int?>,
    value: Int?,
) {
    state.value = value
}

private fun readText(state: androidx.compose.runtime.State<String>): String = state.value

private fun readVersion(state: androidx.compose.runtime.State<DeckVersion>): DeckVersion = state.value

private fun readRenameText(state: MutableState<String>): String = state.value

private fun setRenameText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun submitRename(
    onSubmit: (String) -> Unit,
    state: MutableState<String>,
    @Suppress("UNUSED_PARAMETER") keyboardActionScope: KeyboardActionScope,
) {
    onSubmit(state.value)
}

private fun submitRenameFromState(
    onSubmit: (String) -> Unit,
    state: MutableState<String>,
) {
    onSubmit(state.value)
}

private fun readFloat(state: androidx.compose.runtime.State<Float>): Float = state.value

private fun readFloatValue(state: androidx.compose.runtime.State<Float>): Float = state.value

/** One board card: the slide thumbnail with its badges and tap targets, above the footer row. */
@Composable
private fun BoardCard(
    slide: Slide, deck: SlideDeck, cardW: Dp, canvas: SlideCanvas,
    ctx: SlideContext, selected: Boolean, recentlyEdited: Boolean, showPairDot: Boolean,
    onTap: () -> Unit, onOpen: () -> Unit, onMenu: () -> Unit, onMinutes: () -> Unit,
) {
    Box(contentAlignment = Alignment.TopStart) {
        // Selected and unselected cards both keep 3 dp of padding, and the border is drawn inside
        // that space, so selecting a card does not shift the grid.
        Column(modifier = Modifier
            .width(cardW)
            .mjTap(onClick = onTap)
            .then(if (selected) Modifier.border(
                width = 3.dp, color = slidesAccent, shape = RoundedCornerShape(13.dp)
            ).padding(3.dp) else Modifier.padding(3.dp))) {
            // The thumbnail box is 6 dp narrower than the card, matching the padding on both
            // sides.
            Box(modifier = Modifier.width(cardW - 6.dp)) {
                // The thumbnail's corner radius grows from 9 to 14 dp when selected, and the rail
                // and markers below are stacked over it in order.
                SlideMini(slide, slide.title, cardW - 6.dp, canvas = canvas, context = ctx,
                    radius = if (selected) 14.dp else 9.dp)
                // Left rail in the act's colour, or the accent colour when selected.
                Box(modifier = Modifier.align(Alignment.CenterStart)
                    .width(if (selected) 6.dp else 4.dp).fillMaxHeight().clip(
                        RoundedCornerShape(topStart = 9.dp, bottomStart = 9.dp)
                    ).background(if (selected) slidesAccent else actInk(slide.act)))

                // Corner mark for optional slides.
                if (slide.optional) {
                    Box(modifier = Modifier.align(Alignment.TopEnd).padding(5.dp)
                        .size(18.dp).border(1.5.dp, slidesAccent, RoundedCornerShape(topEnd = 8.dp)))
                }
                // Tap overlay covering the whole thumbnail while the card is selected; declared before the menu
                // button so the button, drawn over it, still takes its own taps.
                if (selected) Box(modifier = Modifier.matchParentSize().mjTap(onClick = onOpen))
                // Menu button on the thumbnail's top-right corner, shown on the selected card.
                if (selected) {
                    Box(
                        modifier = Modifier.align(Alignment.TopEnd).padding(4.dp)
                            .mjTap(onClick = onMenu)
                            .clayCard(shape = CircleShape, elevation = 8.dp)
                            .size(28.dp),
                        contentAlignment = Alignment.Center,
                    ) { MIcon("dots", size = 14.dp, color = muted) }
                }
                // Shown for slides listed in state.updatedSlides, until BoardScreen's delayed
                // clearUpdatedFlags empties that set.
                if (recentlyEdited) {
                    Text("Updated", modifier = Modifier.align(Alignment.TopCenter)
                        .offset(x = 0.dp, y = 6.dp)
                        .clayChip(tint = slidesTint, shadeInk = slidesInk, shape = CircleShape)
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                        color = slidesInk, fontSize = 9.sp, fontWeight = FontWeight.Bold, fontFamily = inter)
                }
            }
            Spacer(modifier = Modifier.height(7.dp))
            CardFootRow(slide, deck.language, onMinutes)
        }
        // Aligned to the card's end and pushed right by one GridGap, the dot fills the gap between
        // this card and its right-hand neighbour.
        if (showPairDot) Box(modifier = Modifier.align(Alignment.CenterEnd)
            .offset(x = GridGap).width(GridGap).height(8.dp).clip(CircleShape).background(slidesAccent))
    }
}

/**
 * Card for a set-aside slide. Tapping the card and tapping "Bring back" both call onBringBack.
 */
@Composable
private fun AsideSlot(
    slide: Slide,
    width: Dp,
    language: SlideLanguage,
    onBringBack: () -> Unit,
) {
    // Same outer width, 3 dp inset, thumbnail height and foot height as BoardCard, so an aside
    // slot lines up with cards in its row.
    Column(Modifier.width(width).padding(3.dp)) {
        // Tappable card with the slide title and a set-aside note.
        Column(
            Modifier
                .width(width - 6.dp)
                .height(slideHeightFor(width - 6.dp))
                .mjTap(onClick = onBringBack)
                .clayPressed(inputFill, RoundedCornerShape(10.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                slide.title,
                color = muted,
                fontFamily = poppins,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 15.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "set aside — bring back any time",
                color = faint,
                fontFamily = inter,
                fontSize = 9.5.sp,
                lineHeight = 13.sp,
            )
        }
        // Footer — slide number and minutes + bring-back.
        Spacer(Modifier.height(7.dp))
        Row(
            Modifier.height(CardFoot),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Example: a slide at index 4 shows "5", two spaces, and its minutes label.
            Text(
                (slide.index + 1).toString() + "  " + minutesLabel(slide.minutes, language),
                modifier = Modifier.weight(1f),
                color = faint,
                fontFamily = inter,
                fontSize = 10.sp,
            )
            SlidesGhostText("Bring back", onClick = onBringBack)
        }
    }
}

/**
 * Sheet of deck-wide actions; each row just calls its callback, and BoardScreen closes the menu
 * and opens the next step.
 */
@Composable
private fun BoardMenu(
  deck: SlideDeck,
  onVersions: () -> Unit,
  onRetime: () -> Unit,
  onDuplicate: () -> Unit,
  onMarathi: () -> Unit,
  onRename: () -> Unit,
  onDelete: () -> Unit,
  onDismiss: () -> Unit,
) {
  Sheet(sheetWidth = 380.dp, onDismiss = onDismiss) {
    Text(
      deck.title, color = textInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
      fontFamily = poppins, maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
    Spacer(Modifier.height(12.dp))
    // Rows appear in a fixed order with icon names passed as strings; only the Marathi row depends
    // on the deck.
    SlidesMenuRow("history", "Versions", onVersions)
    SlidesMenuRow("cards", "Re-time the period", onRetime)
    SlidesMenuRow("pages", "Duplicate", onDuplicate)
    // Offered only for English decks
    if (deck.language == SlideLanguage.English) {
      SlidesMenuRow("flip", "मराठी version of this period", onMarathi)
    }
    SlidesMenuRow("edit", "Rename", onRename)
    // Delete is the only row drawn in the alert colour.
    SlidesMenuRow("trash", "Delete", onDelete, alert)
  }
}

/**
 * Sheet of actions on one card, headed with its 1-based number, title and minutes.
 */
@Composable
private fun CardMenu(
  slide: Slide,
  language: SlideLanguage,
  onPolish: () -> Unit,
  onDuplicate: () -> Unit,
  onMove: () -> Unit,
  onOptional: () -> Unit,
  onAside: () -> Unit,
  onRemove: () -> Unit,
  onDismiss: () -> Unit,
) {
  Sheet(sheetWidth = 380.dp, onDismiss = onDismiss) {
    Text(
      "Card ${slide.index + 1} · ${slide.title}", color = textInk, fontSize = 15.sp,
      fontWeight = FontWeight.SemiBold, fontFamily = poppins,
      maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
    Spacer(Modifier.height(3.dp))
    Text(minutesLabel(slide.minutes, language), color = faint, fontSize = 12.sp, fontFamily = inter)
    Spacer(Modifier.height(12.dp))
    SlidesMenuRow("spark", "Polish this card", onPolish)
    SlidesMenuRow("cards", "Duplicate", onDuplicate)
    SlidesMenuRow("flip", "Move to...", onMove)
    // Already optional cards do not get "Make optional", and the sheet offers no way to undo it.
    if (!slide.optional) {
      SlidesMenuRow("bookmark", "Make optional", onOptional)
    }
    // One row toggles set-aside: its label depends on slide.aside, and BoardScreen flips the flag
    // with !slide.aside.
    SlidesMenuRow(
      "export",
      if (slide.aside) "Bring back into the period" else "Set aside",
      onAside,
    )
    SlidesMenuRow("trash", "Remove from the period", onRemove, alert)
  }
}
