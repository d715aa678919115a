package com.gardetia.munja.ui.notes

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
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
import com.gardetia.munja.core.notes.NoteVersion
import com.gardetia.munja.core.notes.NotesState
import com.gardetia.munja.core.notes.NotesStatus
import com.gardetia.munja.core.notes.RefineScope
import com.gardetia.munja.ui.notes.render.rememberNotePageRenderer
import com.gardetia.munja.ui.theme.Canvas
import com.gardetia.munja.ui.theme.NotesInk
import kotlinx.coroutines.delay

/** How long after an answer that changed pages the refine drawer collapses. */
private const val COLLAPSE_AFTER_MS = 1500L
/** How long after the drawer collapses the updated-page flags are cleared. */
private const val RIBBON_AFTER_MS = 2600L
/** Narrowest stage width that shows a spread of two pages. */
private val SpreadFrom = 1000.dp
private val RailWidth = 132.dp
internal val ThumbWidth = 96.dp
private val StagePad = 20.dp
private val PageGap = 18.dp

/**
 * Preview of the open set: a page rail, the stage showing the page or spread in view, the refine
 * peek bar and drawer, and the menu, sheets and dialogs for the set. Shows nothing when no set is
 * open.
 */
@Composable
fun NotesPreviewScreen(state: NotesState, model: NotesViewModel) {
    // With no set open, nothing below is composed, and the state remembered below leaves the
    // composition and starts fresh the next time a set opens.
    val openSet = state.openSet ?: return
    val renderer = rememberNotePageRenderer()
    val notice by model.notice.collectAsState()
    val undo by model.undoable.collectAsState()
    /** Time this screen was first composed, passed to the versions sheet. */
    val openedAt = remember { System.currentTimeMillis() }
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
    // Like the other plain remember flags, these reset when the screen is recreated. Only
    // singlePage survives recreation.
    var renameOpen by remember { mutableStateOf(false) }
    var deleteOpen by remember { mutableStateOf(false) }

    // Each time a set opens, refining starts scoped to the page in view.
    LaunchedEffect(openSet.id) { model.setRefineScope(RefineScope.Page(state.currentPage)) }
    // Once an answer has changed pages, the edit drawer collapses after a moment and then the
    // updated-page flags are cleared. Answers that changed nothing leave both alone.
    LaunchedEffect(state.updatedPages) {
        // The effect restarts whenever updatedPages changes, so a new answer during either delay
        // cancels the pending timers and starts the full 1500 + 2600 ms wait again. Clearing the
        // flags empties the set and restarts this effect, and the early return stops that restart
        // from scheduling another collapse.
        if (state.updatedPages.isEmpty()) return@LaunchedEffect
        delay(COLLAPSE_AFTER_MS)
        drawerOpen = false
        delay(RIBBON_AFTER_MS)
        model.clearUpdatedFlags()
    }

    // System back returns to the desk; the sheets and dialogs below register their own handlers,
    // which take precedence while they are open.
    BackHandler { model.backToDesk() }

    // Children of this Box draw in order, so the sheets and dialogs below cover the page area,
    // present mode covers the sheets, and the toast sits above everything.
    Box(modifier = Modifier.fillMaxSize().background(Canvas)) {
        Column(modifier = Modifier.fillMaxSize()) {
            PreviewTopBar(
                set = openSet,
                onBack = { model.backToDesk() },
                onShare = { shareOpen = true },
                onMenu = { menuOpen = true },
            )

            // A spread of two pages needs the stage to be at least SpreadFrom wide, more than one
            // page in the set, and the user not to have chosen one page at a time.
            BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
                val spreadAvailable = maxWidth >= SpreadFrom
                // A set of one page always shows alone, whatever singlePage holds.
                val spread = spreadAvailable && !singlePage && openSet.pages.size > 1
                Row(modifier = Modifier.fillMaxSize()) {
                    PageRail(
                        pages = openSet.pages,
                        currentPage = state.currentPage,
                        updatedPages = state.updatedPages,
                        totalPages = openSet.pages.size,
                        renderer = renderer,
                        onSelect = model::selectPage,
                    )
                    // The stage's toggle only flips singlePage when the width allows a spread.
                    // Otherwise a tap would change a choice that has no visible effect.
                    Stage(
                        pages = openSet.pages,
                        currentPage = state.currentPage,
                        spread = spread,
                        renderer = renderer,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        onSelect = model::turnPage,
                        onToggle = { if (spreadAvailable) singlePage = !singlePage },
                    )
                }
            }

            RefinePeekBar(
                page = state.currentNotePage,
                refining = state.status is NotesStatus.Refining,
                onOpen = { drawerOpen = true },
                onChip = { label -> pendingChip = label; drawerOpen = true },
            )
        }

        // Each BackHandler composed below is registered after the screen-level one, so it handles
        // back first for as long as its sheet or dialog stays composed.
        if (menuOpen) {
            BackHandler { menuOpen = false }
            PreviewMenu(
                set = openSet,
                singlePage = singlePage,
                onToggleLayout = { menuOpen = false; singlePage = !singlePage },
                onPresent = { menuOpen = false; presentOpen = true },
                onVersions = { menuOpen = false; versionsOpen = true },
                onDuplicate = {
                    menuOpen = false
                    model.duplicateSet(openSet.id)
                },
                onMaraathi = { menuOpen = false; pendingChip = "\u092e\u0930\u093e\u0920\u0940 version"; drawerOpen = true },
                onRename = { menuOpen = false; renameOpen = true },
                onDelete = { menuOpen = false; deleteOpen = true },
                onDismiss = { menuOpen = false },
            )
        }

        // The drawer is composed even while closed. `open` decides whether it shows, and a pending
        // chip waits here until the drawer calls onChipConsumed.
        RefineDrawer(
            open = drawerOpen,
            state = state,
            set = openSet,
            renderer = renderer,
            undoable = undo,
            pendingChip = pendingChip,
            onChipConsumed = { pendingChip = null },
            onDismiss = { drawerOpen = false },
            onVersions = { versionsOpen = true },
            onScope = model::setRefineScope,
            onAsk = model::refine,
            onLadder = model::askLadder,
            onUndo = model::undoLastChange,
        )

        if (versionsOpen) {
            // While the sheet is up, back closes it instead of leaving the screen.
            BackHandler { versionsOpen = false }
            VersionsSheet(
                set = openSet,
                since = openedAt,
                onDismiss = { versionsOpen = false },
                onRestore = { version ->
                    // Close the sheet, then ask to confirm the restore.
                    versionsOpen = false
                    restoreVersion = version
                },
            )
        }

        // Composed after the versions sheet, which is already closed by the time this appears, so
        // back and the dialog belong to the confirmation alone.
        restoreVersion?.let { version ->
            BackHandler { restoreVersion = null }
            NotesConfirm(
                title = "Go back to \"${version.label}\"?",
                body = "The pages you have now are kept as a version too, so you can come back.",
                dismissLabel = "Keep these pages",
                confirmLabel = "Restore",
                onDismiss = { restoreVersion = null },
                onConfirm = {
                    restoreVersion = null
                    model.restoreVersion(version.id)
                },
                confirmColor = NotesInk,
            )
        }

        // Choosing present from the share sheet does not close the sheet. Present mode draws over
        // it.
        if (shareOpen) {
            BackHandler { shareOpen = false }
            NotesShareSheet(
                set = openSet,
                onShare = model::runShare,
                onPresent = { presentOpen = true },
                onDismiss = { shareOpen = false },
            )
        }

        if (renameOpen) {
            BackHandler { renameOpen = false }
            RenameDialog(
                initial = openSet.title,
                onDismiss = { renameOpen = false },
                onConfirm = { given ->
                    if (given.isNotBlank()) {
                        // A blank name leaves the dialog open and sends nothing to the model.
                        renameOpen = false
                        model.renameOpenedSet(given)
                    }
                },
            )
        }

        if (deleteOpen) {
            BackHandler { deleteOpen = false }
            NotesConfirm(
                title = "Delete \"${openSet.title}\"?",
                body = "This one goes for good - there is no undo.",
                dismissLabel = "Keep it",
                confirmLabel = "Delete",
                onDismiss = { deleteOpen = false },
                onConfirm = {
                    deleteOpen = false
                    model.deleteOpenedSet()
                },
            )
        }

        if (presentOpen) {
            // Start on the page in view; when it isn't in the set, start from the first page.
            val startIndex = openSet.pages.indexOfFirst { it.index == state.currentPage }.coerceAtLeast(0)
            PresentMode(
                set = openSet,
                startIndex = startIndex,
                renderer = renderer,
                onExit = { presentOpen = false },
            )
        }

        // The same text shown twice in a row gives the same key.
        notice?.let { message ->
            // Keyed on the text's hash so a new notice is shown afresh.
            NotesToast(
                message.hashCode(),
                message,
                onShown = { model.noticeShown() },
            )
        }
    }
}
