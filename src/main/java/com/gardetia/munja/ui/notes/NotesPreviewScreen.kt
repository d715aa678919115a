/*
 * Builds the preview screen for the open note set out of the NotesState and NotesViewModel it is
 * given. NotesPreviewScreen holds the UI flags for the menu, drawer, sheets and dialogs. It turns
 * user actions into those flags or into view-model calls, and draws overlays in a set order inside
 * one Box, so later ones sit above earlier ones. The page rail and the stage both read currentPage
 * and both select through model.selectPage. A single remembered renderer is shared by the rail,
 * stage, drawer and present mode. The helpers at the end hold the private pieces: top bar, rail,
 * stage, peek bar, menu, rename dialog and the meta line.
 */
package com.gardetia.munja.ui.notes

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.notes.NoteLanguage
import com.gardetia.munja.core.notes.NotePage
import com.gardetia.munja.core.notes.NoteSet
import com.gardetia.munja.core.notes.NoteVersion
import com.gardetia.munja.core.notes.NotesLimits
import com.gardetia.munja.core.notes.NotesState
import com.gardetia.munja.core.notes.NotesStatus
import com.gardetia.munja.core.notes.RefineScope
import com.gardetia.munja.ui.branding.MunjaMascotDisc
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjSquish
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.notes.render.NotePageCanvas
import com.gardetia.munja.ui.notes.render.NotePageRenderer
import com.gardetia.munja.ui.notes.render.rememberNotePageRenderer
import com.gardetia.munja.ui.theme.alert
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.canvas
import com.gardetia.munja.ui.theme.clayBar
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.clayNotesCta
import com.gardetia.munja.ui.theme.clayPressed
import com.gardetia.munja.ui.theme.clayShade
import com.gardetia.munja.ui.theme.faint
import com.gardetia.munja.ui.theme.inputFill
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.labelMuted
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.notesAccent
import com.gardetia.munja.ui.theme.notesInk
import com.gardetia.munja.ui.theme.notesTint
import com.gardetia.munja.ui.theme.poppins
import com.gardetia.munja.ui.theme.surfaceWhite
import com.gardetia.munja.ui.theme.textInk
import kotlinx.coroutines.delay

/** How long after an answer that changed pages the refine drawer collapses. */
private const val COLLAPSE_AFTER_MS = 1500L
/** How long after the drawer collapses the updated-page flags are cleared. */
private const val RIBBON_AFTER_MS = 2600L
/** Narrowest stage width that shows a spread of two pages. */
private val SpreadFrom = 1000.dp
/**
 * Internal rather than private, so the rest of the module can read it.
 */
internal val ThumbWidth = 96.dp
/**
 * Padding kept clear on each side of the stage, counted twice in both the width and the height
 * budget in Stage.
 */
private val StagePad = 20.dp
/**
 * Gap between the two sheets of a spread; it is subtracted once per extra sheet when page width is
 * worked out.
 */
private val PageGap = 18.dp

/**
 * Preview of the open set: a page rail, the stage showing the page or spread in view, the refine
 * peek bar and drawer, and the menu, sheets and dialogs for the set. Shows nothing when no set is
 * open.
 */
@Composable
fun NotesPreviewScreen(state: NotesState, model: NotesViewModel) {
    // The return comes before the remembered flags below, so while no set is open those slots
    // leave composition, and a set opened later starts with every menu, sheet and dialog closed.
    val openSet = state.openSet ?: return
    // The one renderer instance passed to the rail, stage, refine drawer and present mode, so all
    // of them draw pages through the same object.
    val renderer = rememberNotePageRenderer()
    // A non-null notice shows a toast at the bottom of the Box until the toast reports done
    // through noticeShown.
    val notice by model.notice.collectAsState()
    // The current undoable change, passed straight to the drawer for its undo control.
    val undo by model.undoable.collectAsState()
    /** Whether the user chose one page at a time over a spread; kept per set across recreation. */
    var singlePage by rememberSaveable(openSet.id) { mutableStateOf(false) }
    /** The overflow menu of the top bar. */
    var menuOpen by remember { mutableStateOf(false) }
    /** The refine drawer. */
    var drawerOpen by remember { mutableStateOf(false) }
    /** A chip that opened the drawer, handed to it until it reports it consumed. */
    var pendingChip by remember { mutableStateOf<String?>(null) }
    /** The versions sheet. */
    var versionsOpen by remember { mutableStateOf(false) }
    /** A version picked for restore, awaiting confirmation. */
    var restoreVersion by remember { mutableStateOf<NoteVersion?>(null) }
    /** The share sheet. */
    var shareOpen by remember { mutableStateOf(false) }
    /** Present mode, full screen. */
    var presentOpen by remember { mutableStateOf(false) }
    // Rename dialog; it closes only on dismiss, back, or a non-blank name.
    var renameOpen by remember { mutableStateOf(false) }
    // Delete confirmation; the set is deleted only from its danger button.
    var deleteOpen by remember { mutableStateOf(false) }

    // Each time a set opens, refining starts scoped to the page in view.
    LaunchedEffect(openSet.id) { model.setRefineScope(RefineScope.Page(state.currentPage)) }
    // Once an answer has changed pages, the edit drawer collapses after a moment and then the
    // updated-page flags are cleared. Answers that changed nothing leave both alone.
    LaunchedEffect(state.updatedPages) {
        // An empty list means the answer changed nothing, so neither the drawer nor the flags are
        // touched; a new list restarts the effect and cancels any pending delays.
        if (state.updatedPages.isEmpty()) return@LaunchedEffect
        // With both delays the drawer closes 1.5 s after the pages change and the flags clear 2.6
        // s after that, 4.1 s in all.
        delay(COLLAPSE_AFTER_MS)
        drawerOpen = false
        delay(RIBBON_AFTER_MS)
        model.clearUpdatedFlags()
    }

    // System back returns to the desk; the sheets and dialogs below register their own handlers,
    // which take precedence while they are open.
    BackHandler { model.backToDesk() }

    // Children are drawn in order, so the toast, present mode and the dialogs near the end lie
    // above the menu, the drawer and the page column.
    Box(modifier = Modifier.fillMaxSize().background(canvas)) {
        // The top bar and peek bar take their own height, and the weighted middle box gets
        // whatever is left.
        Column(modifier = Modifier.fillMaxSize()) {
            PreviewTopBar(
                set = openSet,
                onBack = { model.backToDesk() },
                onShare = { shareOpen = true },
                onMore = { menuOpen = true },
            )

            // A spread of two pages needs the stage to be at least SpreadFrom wide, more than one
            // page in the set, and the user not to have chosen one page at a time.
            BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // maxWidth here is the whole row, rail included, so a 1000 dp wide screen allows a
                // spread even though the stage itself is then only 868 dp after the 132 dp rail.
                val spreadAvailable = maxWidth >= SpreadFrom
                // Example: a 1200 dp row, singlePage false and 3 pages gives a spread; with 1 page
                // the stage stays single whatever the flag says.
                val spread = spreadAvailable && !singlePage && openSet.pages.size > 1
                Row(modifier = Modifier.fillMaxSize()) {
                    PageRail(
                        pages = openSet.pages,
                        pageCount = openSet.pages.size,
                        updatedPages = state.updatedPages,
                        currentPage = state.currentPage,
                        renderer = renderer,
                        onSelect = model::selectPage,
                    )
                    Stage(
                        pages = openSet.pages,
                        currentPage = state.currentPage,
                        isSpread = spread,
                        renderer = renderer,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        onPageClick = model::selectPage,
                        onToggleSpread = { if (spreadAvailable) singlePage = !singlePage },
                    )
                }
            }

            // busy is true only while the status is Refining, which switches the ask field's text
            // and color.
            RefinePeekBar(
                page = state.currentNotePage,
                busy = state.status is NotesStatus.Refining,
                onOpen = { drawerOpen = true },
                onChip = { label -> pendingChip = label; drawerOpen = true },
            )
        }

        // The menu's BackHandler exists only while the menu is composed, so back closes the menu
        // rather than leaving the screen.
        if (menuOpen) {
            BackHandler { menuOpen = false }
            PreviewMenu(
                set = openSet,
                singlePage = singlePage,
                onPageView = { menuOpen = false; singlePage = !singlePage },
                onProjector = { menuOpen = false; presentOpen = true },
                onVersions = { menuOpen = false; versionsOpen = true },
                onDuplicate = {
                    menuOpen = false
                    model.duplicate(openSet.id)
                },
                onFlip = { menuOpen = false; pendingChip = "\u092e\u0930\u093e\u0920\u0940 version"; drawerOpen = true },
                onRename = { menuOpen = false; renameOpen = true },
                onDelete = { menuOpen = false; deleteOpen = true },
                onDismiss = { menuOpen = false },
            )
        }

        // Composed on every pass, unlike the sheets; only its open flag decides whether it shows,
        // and chip hand-off, scope, asking, ladder and undo all go straight to the view model.
        RefineDrawer(
            open = drawerOpen,
            state = state,
            set = openSet,
            renderer = renderer,
            undoable = undo,
            pendingAsk = pendingChip,
            onPendingConsumed = { pendingChip = null },
            onClose = { drawerOpen = false },
            onVersions = { versionsOpen = true },
            onScope = model::setRefineScope,
            onAsk = model::refine,
            onLadder = model::askLadder,
            onUndo = model::undoLastChange,
        )

        // The sheet takes its timestamp from the clock on each recomposition, so relative times
        // are as fresh as the last redraw.
        if (versionsOpen) {
            // While the sheet is up, back closes it instead of leaving the screen.
            BackHandler { versionsOpen = false }
            VersionsSheet(
                set = openSet,
                nowMillis = System.currentTimeMillis(),
                onClose = { versionsOpen = false },
                onRestore = { version ->
                    // Close the sheet, then ask to confirm the restore.
                    versionsOpen = false
                    restoreVersion = version
                },
            )
        }

        // The dialog shows whenever a version is pending; clearing the state before calling
        // restore makes the dialog leave on that same tap.
        restoreVersion?.let { version ->
            BackHandler { restoreVersion = null }
            NotesConfirm(
                title = "Go back to \"${version.label}\"?",
                body = "The pages you have now are kept as a version too, so you can come back.",
                keepLabel = "Keep these pages",
                dangerLabel = "Restore",
                onKeep = { restoreVersion = null },
                onDanger = {
                    restoreVersion = null
                    model.restoreVersion(version)
                },
                dangerColor = notesInk,
            )
        }

        // The share sheet's present action opens present mode without closing the sheet; present
        // mode is composed later, so it draws on top.
        if (shareOpen) {
            BackHandler { shareOpen = false }
            NotesShareSheet(
                set = openSet,
                onRun = model::runShare,
                onPresent = { presentOpen = true },
                onClose = { shareOpen = false },
            )
        }

        // A blank name leaves the dialog open and calls nothing, so a title is never set to blank
        // from here.
        if (renameOpen) {
            BackHandler { renameOpen = false }
            RenameDialog(
                initialName = openSet.title,
                onDismiss = { renameOpen = false },
                onRename = { given ->
                    if (given.isNotBlank()) {
                        renameOpen = false
                        model.rename(given)
                    }
                },
            )
        }

        // The flag is cleared before deleteOpen is called, so the dialog is gone whatever the
        // model then does with the open set.
        if (deleteOpen) {
            BackHandler { deleteOpen = false }
            NotesConfirm(
                title = "Delete \"${openSet.title}\"?",
                body = "This one goes for good - there is no undo.",
                keepLabel = "Keep it",
                dangerLabel = "Delete",
                onKeep = { deleteOpen = false },
                onDanger = {
                    deleteOpen = false
                    model.deleteOpen()
                },
            )
        }

        // Present mode is placed after the dialogs, so it covers them; only the toast sits above
        // it.
        if (presentOpen) {
            // Start on the page in view; when it isn't in the set, start from the first page.
            val startIndex = openSet.pages.indexOfFirst { it.index == state.currentPage }.coerceAtLeast(0)
            PresentMode(
                set = openSet,
                startAt = startIndex,
                renderer = renderer,
                onClose = { presentOpen = false },
            )
        }

        notice?.let { message ->
            // Keyed on the text's hash so a new notice is shown afresh.
            NotesToast(
                message.hashCode(),
                message,
                onDone = { model.noticeShown() },
            )
        }
    }
}

// Top bar of the notes preview: back, share and more controls,
// with the note title and meta line.
@Composable
private fun PreviewTopBar(set: NoteSet, onBack: () -> Unit, onShare: () -> Unit, onMore: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .mjTap(onClick = onBack)
                .clayPressed(inputFill, CircleShape)
                .size(44.dp),
            contentAlignment = Alignment.Center,
        ) { MIcon("chevL", 17.dp, color = muted) }

        Spacer(Modifier.width(16.dp))
        // The weighted column takes the width the buttons leave, so long titles and meta lines are
        // cut with an ellipsis instead of pushing the buttons off.
        Column(Modifier.weight(1f)) {
            Text(
                text = set.title,
                fontFamily = poppins,
                fontWeight = FontWeight.SemiBold,
                fontSize = 18.sp,
                color = textInk,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            // The meta line comes from previewMeta, e.g. "Class 7 · Science · 3 pages" followed by
            // the language label.
            Text(
                text = previewMeta(set),
                fontFamily = inter,
                fontSize = 12.5.sp,
                color = faint,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        Spacer(Modifier.width(14.dp))
        // The share button only raises shareOpen in the screen; the sheet it opens runs the share.
        Row(
            Modifier
                .mjSquish(onClick = onShare)
                .clayNotesCta(CircleShape, 12.dp)
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MIcon("share", 17.dp, color = Color.White)
            Spacer(Modifier.width(9.dp))
            Text(
                text = "Share PDF",
                fontFamily = baloo,
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp,
                color = Color.White,
            )
        }

        Spacer(Modifier.width(10.dp))
        Box(
            Modifier
                .mjTap(onClick = onMore)
                .clayPressed(inputFill, CircleShape)
                .size(44.dp),
            contentAlignment = Alignment.Center,
        ) { MIcon("dots", 17.dp, color = muted) }
    }
}

/**
 * Fixed rail width; Stage works out its page sizes from the width left after it.
 */
private val RailWidth = 132.dp

/**
 * Vertical rail of page items, one per page. Every item receives the same pageCount, updated pages,
 * current page and renderer.
 */
@Composable
private fun PageRail(
    pages: List<NotePage>,
    pageCount: Int,
    updatedPages: List<Int>,
    currentPage: Int,
    renderer: NotePageRenderer,
    onSelect: (Int) -> Unit,
) {
    // Only the items in view are composed, so the renderer draws the thumbnails of visible pages
    // alone.
    LazyColumn(
        modifier = Modifier.width(RailWidth).fillMaxHeight(),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // LazyColumn keys must be unique, so two pages with the same index in one set would break
        // the list.
        items(
            items = pages,
            // Items are keyed by the page's index.
            key = { it.index },
        ) { page ->
            PageRailItem(
                items = pages,
                current = currentPage,
                onSelect = onSelect,
                pageCount = pageCount,
                renderer = renderer,
                updated = updatedPages,
            )(this, pages.indexOf(page))
        }
    }
}


// Lays out the current page, or the spread that holds it, with page numbers underneath;
// single-page mode also gets arrows that step to the neighbouring pages.
@Composable
private fun Stage(
    pages: List<NotePage>,
    currentPage: Int,
    isSpread: Boolean,
    renderer: NotePageRenderer,
    modifier: Modifier,
    onPageClick: (Int) -> Unit,
    onToggleSpread: () -> Unit,
) {
    // maxWidth and maxHeight here are the stage's own size, after the rail's 132 dp have been
    // taken.
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        val sheets = if (isSpread) 2 else 1
        // Floored at 1 dp so a very short stage never yields a zero or negative height budget.
        val availH = (maxHeight - StagePad * 2).coerceAtLeast(1.dp)
        // Example: a 1068 dp wide spread gives (1068 - 40 - 18) / 2 = 505 dp per sheet; single
        // view gives 1068 - 40 = 1028 dp.
        val availW = (maxWidth - StagePad * 2 - PageGap * (sheets - 1)) / sheets
        // Scale uniformly from height, capped by width.
        val pageW = minOf(pageWidthFor(availH), availW).coerceAtLeast(1.dp)
        // The height comes from the width chosen after the cap, so whichever limit wins, the sheet
        // keeps its proportions.
        val sheetH = coverHeightFor(pageW)

        // Pages are found by their index field, not by list position; an index missing from the
        // set falls back to position 0.
        val startIdx = pages.indexOfFirst { it.index == currentPage }.coerceAtLeast(0)
        // Spreads start on an even position: position 3 gives positions 2 and 3, and position 4
        // gives 4 and 5.
        val pageStart = if (isSpread) (startIdx / 2) * 2 else startIdx
        val shown = if (isSpread) {
            // getOrNull drops a missing right-hand page, so a spread that starts on the last page
            // of an odd-length set shows a single sheet.
            listOfNotNull(pages.getOrNull(pageStart), pages.getOrNull(pageStart + 1))
        } else {
            listOfNotNull(pages.getOrNull(startIdx))
        }

        Row(horizontalArrangement = Arrangement.spacedBy(PageGap), verticalAlignment = Alignment.CenterVertically) {
            shown.forEach { page ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        Modifier.mjTap {
                            // The page is selected before the toggle, so the new view shows the tapped
                            // page.
                            onPageClick(page.index)
                            // In a spread this selects the tapped page and switches to single
                            // view; in single view it switches back to the spread that holds it.
                            onToggleSpread()
                        }.size(pageW, sheetH),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The card shadow sits under the canvas and fills the same box, so the
                        // page draws over its own clay backing.
                        Box(Modifier.matchParentSize().clayCard(RoundedCornerShape(3.dp), elevation = 18.dp))
                        // The total page count goes to each canvas alongside the page, since the
                        // canvas is given the whole set's size.
                        NotePageCanvas(page, pages.size, Modifier.matchParentSize(), renderer)
                    }
                    Spacer(Modifier.height(8.dp))
                    // Index 0 is labelled "1", so labels count from one.
                    Text(
                        "${page.index + 1}", color = faint, fontSize = 11.5.sp, fontWeight = FontWeight.Medium,
                        fontFamily = inter,
                    )
                }
            }
        }

        // Arrows appear only in single view with more than one page; each step selects the
        // neighbour's index through the same callback as a tap.
        if (!isSpread && pages.size > 1) {
            // visible is false at position 0, and StageArrow then returns before the click could
            // reach pages[-1].
            StageArrow("chevL", Alignment.CenterStart, visible = startIdx > 0) { onPageClick(pages[startIdx - 1].index) }
            // Likewise hidden at the last position, so pages[startIdx + 1] is only read when it
            // exists.
            StageArrow("chevR", Alignment.CenterEnd, visible = startIdx < pages.size - 1) { onPageClick(pages[startIdx + 1].index) }
        }
    }
}

// Round, tappable clay button holding an arrow icon, placed at the given
// alignment inside the surrounding box. Draws nothing when not visible.
@Composable
private fun BoxScope.StageArrow(
    icon: String,
    alignment: Alignment,
    visible: Boolean,
    onClick: () -> Unit,
) {
    // Returns before drawing anything, so a hidden arrow takes no space and takes no taps.
    if (!visible) return
    Box(
        Modifier.align(alignment).padding(6.dp)
            .mjTap(onClick = onClick)
            .clayCard(CircleShape, elevation = 10.dp)
            .size(46.dp),
        contentAlignment = Alignment.Center
    ) {
        MIcon(icon, 18.dp, muted)
    }
}

// The refine peek bar: the mascot, the "ask" field, the suggestion chips and the open control.
@Composable
private fun RefinePeekBar(
    page: NotePage?,
    busy: Boolean,
    onOpen: () -> Unit,
    onChip: (String) -> Unit,
) {
    // Recomputed only when the page object changes, not on every recomposition of the bar.
    val all = remember(page) { peekChips(page) }
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .clayBar(shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp), elevation = 18.dp)
            .height(88.dp),
    ) {
        // Narrow layouts only keep the diagram chip.
        val chips = if (maxWidth >= 900.dp) all else all.filter { it == "Add a labelled diagram" }
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MunjaMascotDisc(Modifier, 40.dp, notesTint, notesInk, 8.dp)
            Spacer(Modifier.width(14.dp))
            // Tapping the field opens the drawer without a pending chip, the same as the chevron
            // button at the end of the row.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .mjTap(onClick = onOpen)
                    .clayPressed(inputFill, CircleShape)
                    .height(50.dp)
                    .padding(horizontal = 18.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The text only reflects the busy flag; the field stays tappable while a refine
                // runs.
                Text(
                    if (busy) "Working on that..." else "Ask Munja to change something...",
                    color = if (busy) notesInk else faint,
                    fontSize = 14.sp,
                    fontFamily = inter,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.width(12.dp))
            // Each chip is capped at 190 dp and ends with an ellipsis, and a 9 dp spacer follows
            // every chip, the last one included.
            for (chip in chips) {
                Text(
                    chip,
                    modifier = Modifier
                        .widthIn(max = 190.dp)
                        .mjTap(onClick = { onChip(chip) })
                        .clayChip(surfaceWhite, clayShade, CircleShape, 6.dp)
                        .padding(horizontal = 14.dp, vertical = 9.dp),
                    color = labelMuted,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = inter,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(9.dp))
            }
            Box(
                modifier = Modifier
                    .mjTap(onClick = onOpen)
                    .clayPressed(inputFill, CircleShape)
                    .size(44.dp),
                contentAlignment = Alignment.Center,
            ) {
                MIcon("chevU", 16.dp, muted)
            }
        }
    }
}

// Dimmed overlay with the actions for a note set; tapping outside the card dismisses it.
@Composable
private fun PreviewMenu(
    set: NoteSet,
    singlePage: Boolean,
    onPageView: () -> Unit,
    onProjector: () -> Unit,
    onVersions: () -> Unit,
    onDuplicate: () -> Unit,
    onFlip: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // A translucent ink backdrop over the whole screen; a tap anywhere on it calls onDismiss.
    Box(
        Modifier
            .fillMaxSize()
            .background(textInk.copy(alpha = 0.28f))
            .mjTap(onClick = onDismiss),
        contentAlignment = Alignment.Center
    ) {
        // The card is at most 380 dp wide, with 24 dp kept clear around it on smaller screens.
        Column(
            Modifier
                .swallowTaps()
                .padding(24.dp)
                .widthIn(max = 380.dp)
                .clayCard(RoundedCornerShape(24.dp), elevation = 22.dp)
                .padding(vertical = 18.dp, horizontal = 20.dp)
        ) {
            Text(set.title, color = textInk, fontFamily = poppins, fontWeight = FontWeight.SemiBold,
                fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(12.dp))
            // The label names the view the tap switches to, so it reads "Two-page spread" when
            // singlePage is true.
            NotesMenuRow("pages", if (singlePage) "Two-page spread" else "Single page view", onPageView)
            NotesMenuRow("eye", "Show on the projector", onProjector)
            NotesMenuRow("history", "Versions", onVersions)
            NotesMenuRow("cards", "Duplicate", onDuplicate)
            // The row that asks for the other-language version appears only for sets whose
            // language is English.
            if (set.language == NoteLanguage.English)
                NotesMenuRow("flip", "मराठी version of these notes", onFlip)
            NotesMenuRow("edit", "Rename", onRename)
            // Delete is the only row drawn in the alert tint; it opens a confirmation instead of
            // deleting at once.
            NotesMenuRow("trash", "Delete", onDelete, tint = alert)
        }
    }
}

// Rename dialog: a dimmed backdrop that dismisses on tap, holding a card with
// the title, the name field, and the cancel and save buttons.
@Composable
private fun RenameDialog(
    initialName: String,
    onDismiss: () -> Unit,
    onRename: (String) -> Unit,
) {
    // Not keyed, so edits survive recomposition while the dialog is up, and since the screen
    // removes the dialog on close, reopening starts again from the current title.
    val name = remember { mutableStateOf(initialName) }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(textInk.copy(alpha = 0.28f))
            .mjTap(onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // imePadding lifts the card above the on-screen keyboard, so the field and buttons stay
        // visible while typing.
        Column(
            modifier = Modifier
                .swallowTaps()
                .imePadding()
                .padding(24.dp)
                .widthIn(max = 460.dp)
                .clayCard(RoundedCornerShape(26.dp), elevation = 24.dp)
                .padding(26.dp),
        ) {
            Text(
                text = "Rename",
                color = textInk,
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = baloo,
            )
            Spacer(Modifier.height(14.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clayPressed(inputFill, RoundedCornerShape(20.dp))
                    .height(54.dp)
                    .padding(horizontal = 18.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The hint is composed before the text field in the same Box, so the field is
                // drawn over it, and it goes away once any character is typed.
                if (name.value.isEmpty()) {
                    Text(
                        text = "Name these notes...",
                        color = faint,
                        fontSize = 14.5.sp,
                        fontFamily = inter,
                    )
                }
                // take() cuts pasted text as well as typed text, so the state never holds more
                // than MAX_TITLE characters.
                BasicTextField(
                    value = name.value,
                    // Names are capped at 64 characters.
                    onValueChange = { name.value = it.take(NotesLimits.MAX_TITLE) },
                    singleLine = true,
                    textStyle = TextStyle(
                        color = textInk,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = inter,
                    ),
                    cursorBrush = SolidColor(notesAccent),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { onRename(name.value) }),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Spacer(Modifier.height(18.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.weight(1f))
                // Cancel does the same as tapping the backdrop: it closes the dialog and changes
                // nothing.
                NotesGhostText("Cancel", onClick = onDismiss)
                Spacer(Modifier.width(12.dp))
                Text(
                    text = "Save",
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = baloo,
                    modifier = Modifier
                        .mjTap { onRename(name.value) }
                        .clayNotesCta(CircleShape, 10.dp)
                        .padding(horizontal = 24.dp, vertical = 11.dp),
                )
            }
        }
    }
}

// Small state readers and writers for the notes preview screen's flags, text and selected
// version, plus the handlers that duplicate, restore, rename and delete notes through the view model.
private fun duplicateNote(model: NotesViewModel, set: NoteSet, state: MutableState<Boolean>) {
    writeFlag(state, false)
    model.duplicate(set.id)
}
private fun restoreVersion(model: NotesViewModel, version: NoteVersion, state: MutableState<NoteVersion?>) {
    writeVersion(state, null)
    model.restoreVersion(version)
}
private fun renameNote(model: NotesViewModel, state: MutableState<Boolean>, it: String) {
    writeFlag(state, false)
    model.rename(it)
}
private fun deleteNote(model: NotesViewModel, state: MutableState<Boolean>) {
    writeFlag(state, false)
    model.deleteOpen()
}
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readText(state: MutableState<String>): String = state.value
private fun readVersion(state: State<NoteVersion?>): NoteVersion? = state.value

private fun readString(state: State<String>): String = state.value

private fun writeString(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeVersion(state: MutableState<NoteVersion?>, value: NoteVersion?) {
    state.value = value
}

private fun renameFromKeyboard(
    onSubmit: (String) -> Unit,
    state: MutableState<String>,
    keyboardController: KeyboardActionScope,
) {
    onSubmit(readString(state))
}

private fun renameFromButton(onSubmit: (String) -> Unit, state: MutableState<String>) {
    onSubmit(readString(state))
}

/**
 * listOfNotNull drops any part that is null, along with its separator, and the page word is
 * singular only for exactly one page, e.g. "Class 7 · Science · 1 page".
 */
private fun previewMeta(set: NoteSet): String =
    listOfNotNull(
        "Class ${set.grade}",
        set.subject,
        "${set.pages.size} page${if (set.pages.size == 1) "" else "s"}",
        languageLabel(set.language),
    ).joinToString(" · ")
