/*
 * Draws the notes desk screen: a create card for choosing what to make notes from (a curriculum
 * slot, a typed topic or photos) and the language, style and page count, plus a searchable list of
 * saved note sets. NotesHomeScreen holds the screen's local UI state as remembered MutableStates
 * and passes them to NotesHomeScreenBoxContent, which lays out the card and the library. The
 * overlays are drawn after that content in the same Box so they sit on top of it: the curriculum
 * picker, the photo review, the per-set menu, the delete confirmation and a notice toast. Changes
 * to the notes themselves go to NotesViewModel, and the screen reads its shots, covers and notice
 * flows back. Photos come in through rememberNotesPhotoIntake, whose launchers hand their results
 * to vm.intake and then open the review.
 */
package com.gardetia.munja.ui.notes

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.notes.NoteLanguage
import com.gardetia.munja.core.notes.NotePage
import com.gardetia.munja.core.notes.NoteSource
import com.gardetia.munja.core.notes.NoteStyle
import com.gardetia.munja.core.notes.NotesLimits
import com.gardetia.munja.core.notes.NotesState
import com.gardetia.munja.core.notes.SavedNoteSet
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.notes.render.NotePageRenderer
import com.gardetia.munja.ui.notes.render.rememberNotePageRenderer
import com.gardetia.munja.ui.theme.alert
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.clayPressed
import com.gardetia.munja.ui.theme.faint
import com.gardetia.munja.ui.theme.inputFill
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.notesAccent
import com.gardetia.munja.ui.theme.notesInk
import com.gardetia.munja.ui.theme.poppins
import com.gardetia.munja.ui.theme.textInk

/**
 * The desk: the create card and the library of saved sets, with the class -> subject -> chapter
 * picker, the photo review and the library menu over them.
 */
@Composable
fun NotesHomeScreen(state: NotesState, vm: NotesViewModel) {
    // One renderer is remembered for the whole screen and passed down to the library's mini
    // covers.
    val renderer = rememberNotePageRenderer()
    // shots and covers stay as State holders and are handed to NotesHomeScreenBoxContent, which
    // reads them there; only PhotoReview reads shots.value in this function.
    val shots = vm.shots.collectAsState()
    val covers = vm.covers.collectAsState()
    val notice by vm.notice.collectAsState()
    // An Int handed on as the pulse value; CreateCard applies notesPulse with it to the input of
    // the chosen source.
    val pulseKey = remember { mutableStateOf(0) }
    val confirmTopic = remember { mutableStateOf(false) }
    // null means the curriculum picker is closed; any step opens the picker at that step.
    val pickerStep = remember { mutableStateOf<PickerStep?>(null) }
    val reviewOpen = remember { mutableStateOf(false) }
    val searching = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val seeAll = remember { mutableStateOf(false) }
    // The saved set whose menu is showing; null hides the menu. deleteFor below works the same way
    // for the delete confirmation.
    val menuFor = remember { mutableStateOf<SavedNoteSet?>(null) }
    val deleteFor = remember { mutableStateOf<SavedNoteSet?>(null) }
    // New photos open the review straight away.
    val intake = rememberNotesPhotoIntake(vm) { reviewOpen.value = true }
    // Every local state goes in as its holder, not its value, so the content can both read and
    // write it.
    val content = NotesHomeScreenBoxContent(
        state, vm, intake, renderer, shots, pulseKey, confirmTopic, pickerStep, reviewOpen, covers,
        searching, query, seeAll, menuFor,
    )
    Box(Modifier.fillMaxSize()) {
        BoxWithConstraints(Modifier.fillMaxSize()) { content(this) }
        // Overlays drawn later in this Box paint over earlier ones, so the toast is topmost and
        // the picker is lowest.
        pickerStep.value?.let { step ->
            CurriculumPicker(
                grades = state.curriculum,
                startStep = step,
                initialGrade = state.grade,
                initialSubject = state.subject,
                onPicked = { grade, subject, chapter -> vm.onSlotPicked(grade, subject, chapter) },
                onTypeInstead = { vm.onSourceChanged(NoteSource.Topic) },
                onClose = { pickerStep.value = null },
            )
        }
        // The review closes itself by setting reviewOpen back to false.
        if (reviewOpen.value) PhotoReview(shots.value, vm, intake) { reviewOpen.value = false }
        menuFor.value?.let { saved ->
            NotesOverlay(onDismiss = { menuFor.value = null }) {
                Text(saved.title, color = textInk, fontFamily = poppins, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                Spacer(Modifier.height(8.dp))
                // Each menu row clears menuFor first so the menu closes before its action runs.
                NotesMenuRow("eye", "Open", { menuFor.value = null; vm.openSaved(saved.id) })
                NotesMenuRow("cards", "Duplicate", { menuFor.value = null; vm.duplicate(saved.id) })
                // Delete does not delete yet; it only moves the set into deleteFor, which opens
                // the confirmation below.
                NotesMenuRow("trash", "Delete", { menuFor.value = null; deleteFor.value = saved }, tint = alert)
            }
        }
        // Only the danger button calls vm.delete, and both buttons clear deleteFor so the dialog
        // goes away.
        deleteFor.value?.let { saved ->
            NotesConfirm(
                title = "Delete \"${saved.title}\"?",
                body = "This one goes for good - there is no undo.",
                keepLabel = "Keep it",
                dangerLabel = "Delete",
                onKeep = { deleteFor.value = null },
                onDanger = { deleteFor.value = null; vm.delete(saved.id) },
            )
        }
        // The notice's hash code is passed alongside the notice itself, and onDone reports back
        // through vm.noticeShown.
        notice?.let { NotesToast(it.hashCode(), it, onDone = { vm.noticeShown() }) }
    }
}

/** Camera and gallery launchers for the desk photos; [onArrived] runs once new shots are in. */
@Composable
fun rememberNotesPhotoIntake(vm: NotesViewModel, onArrived: () -> Unit): PhotoIntake {
    val context = LocalContext.current
    // Kept in saved state so the capture is still found if the app is recreated behind the camera.
    val pendingCameraPath = rememberSaveable { mutableStateOf<String?>(null) }
    // The pending path is read and cleared before ok is checked, so a cancelled capture leaves no
    // stale path behind for the next one.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val path = pendingCameraPath.value
        pendingCameraPath.value = null
        if (ok && path != null) vm.intake({ captureShots(path) }, onArrived)
    }
    // The picker allows up to NotesLimits.MAX_PHOTOS images; an empty result, as when the user
    // backs out, starts no intake.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(NotesLimits.MAX_PHOTOS)) { uris ->
        if (uris.isNotEmpty()) vm.intake({ galleryImport(context, uris) }, onArrived)
    }
    // Keyed on the two launchers and the context, so the same PhotoIntake is reused until one of
    // them changes.
    return remember(camera, gallery, context) {
        PhotoIntake(
            takePhoto = {
                val file = newPhotoFile(context)
                pendingCameraPath.value = file.absolutePath
                runCatching { camera.launch(captureUri(context, file)) }.onFailure {
                    // When launch throws, for example because no camera activity can take the
                    // request, the path is cleared and the empty file made by newPhotoFile is
                    // deleted before the notice is shown.
                    pendingCameraPath.value = null
                    file.delete()
                    vm.showNotice("No camera app on this tablet - try From gallery.")
                }
            },
            pickFromGallery = {
                runCatching { gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
                    .onFailure { vm.showNotice("Couldn't open the photo picker.") }
            },
        )
    }
}

/** What to make notes from, in which language and style, and how many pages; then Generate. */
@Composable
internal fun CreateCard(
    state: NotesState,
    model: NotesViewModel,
    shots: List<PhotoShot>,
    intake: PhotoIntake,
    compact: Boolean,
    pulse: Int,
    confirmTopic: Boolean,
    onConfirm: (Boolean) -> Unit,
    onDisabledGenerate: () -> Unit,
    onOpenPicker: (PickerStep) -> Unit,
    onReviewPhotos: () -> Unit,
) {
    // compact selects 20dp inner padding instead of 26dp.
    Column(
        Modifier.fillMaxWidth().clayCard(RoundedCornerShape(28.dp)).padding(if (compact) 20.dp else 26.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Make notes", color = textInk, fontSize = 23.sp, fontWeight = FontWeight.Bold, fontFamily = baloo)
        NotesChipRow {
            NoteSource.entries.forEach { source ->
                NotesChoiceChip(sourceLabel(source), state.source == source) {
                    // Switching the source drops any pending topic read-back, so the confirmation
                    // never shows for a source it was not asked for.
                    onConfirm(false)
                    model.onSourceChanged(source)
                }
            }
        }
        // The input of the chosen source; it pulses when Generate is tapped before it is filled.
        Column(Modifier.notesPulse(pulse), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (state.source == NoteSource.Curriculum) {
                // The grade shows as "Class 7"; a null grade passes null, which SlotRow shows as
                // "Pick".
                SlotRow("Class", state.grade?.let { "Class $it" }) { onOpenPicker(PickerStep.Class) }
                SlotRow("Subject", state.subject) { onOpenPicker(PickerStep.Subject) }
                SlotRow("Chapter", state.chapter) { onOpenPicker(PickerStep.Chapter) }
            } else {
                NotesFieldLabel("Class")
                NotesChipRow {
                    // The chips use the curriculum's grades; when the curriculum list is empty
                    // they fall back to Class 1 through Class 12.
                    state.curriculum.map { it.grade }.ifEmpty { (1..12).toList() }.forEach { grade ->
                        NotesChoiceChip("Class $grade", state.grade == grade) {
                            // A picked slot turns the desk to the curriculum, so the source is set again.
                            val source = state.source
                            // The subject is kept and the chapter is cleared to null.
                            model.onSlotPicked(grade, state.subject, null)
                            model.onSourceChanged(source)
                        }
                    }
                }
            }
            if (state.source == NoteSource.Topic) {
                // Editing the topic drops the read-back so that the confirmation always quotes the
                // current text.
                NotesTextField(state.topic, "What are the notes about?") { onConfirm(false); model.onTopicChanged(it) }
                NotesTextField(state.freeText, "Anything to add? (optional)") { model.onFreeTextChanged(it) }
            }
            if (state.source == NoteSource.Photos) {
                NotesChipRow {
                    NotesQuietChip("Take photos", intake.takePhoto)
                    NotesQuietChip("From gallery", intake.pickFromGallery)
                    // The plural follows the count: 1 gives "Review 1 photo" and 3 gives "Review 3
                    // photos".
                    if (shots.isNotEmpty()) NotesQuietChip("Review ${shots.size} photo${if (shots.size == 1) "" else "s"}", onReviewPhotos)
                }
                // This counts state.photos, which is a separate list from the shots offered for
                // review above.
                if (state.photos.isNotEmpty()) {
                    Text("${state.photos.size} photo${if (state.photos.size == 1) "" else "s"} ready", color = notesInk, fontSize = 13.sp, fontFamily = inter)
                }
            }
        }
        NotesFieldLabel("Language")
        NotesChipRow {
            NoteLanguage.entries.forEach { language ->
                NotesChoiceChip(languageLabel(language), state.language == language) { model.onLanguageChanged(language) }
            }
        }
        NotesFieldLabel("Style")
        NotesChipRow {
            NoteStyle.entries.forEach { style ->
                NotesChoiceChip(styleLabel(style), state.style == style) { model.onStyleChanged(style) }
            }
        }
        NotesFieldLabel("Pages")
        NotesChipRow {
            // One chip for each entry of NotesLimits.PAGE_OPTIONS; the selected chip is the one
            // equal to state.pageCount.
            NotesLimits.PAGE_OPTIONS.forEach { count ->
                NotesChoiceChip("$count", state.pageCount == count) { model.onPageCountChanged(count) }
            }
        }
        // The recall row appears only when state.recall has entries; tapping a chip hands that
        // saved set to onRecallPicked.
        if (state.recall.isNotEmpty()) {
            NotesFieldLabel("Again from your notes")
            NotesChipRow { state.recall.forEach { saved -> NotesQuietChip(saved.title) { model.onRecallPicked(saved) } } }
        }
        // A typed topic is read back once before the notes are made.
        val confirming = confirmTopic && state.source == NoteSource.Topic
        // Shown only when the source is Topic, since confirmTopic may still be true after the
        // source changes.
        if (confirming) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${state.pageCount} page${if (state.pageCount == 1) "" else "s"} on \"${state.topic}\" for Class ${state.grade}?",
                    Modifier.weight(1f), color = textInk, fontSize = 14.sp, fontFamily = inter,
                )
                NotesGhostText("Change") { onConfirm(false) }
            }
        }
        Spacer(Modifier.height(4.dp))
        // When the button is disabled, taps go to onDisabledGenerate and generate is not called
        // from here.
        NotesGenerateCta(
            label = if (confirming) "Yes, make them" else "Make my notes",
            enabled = state.canGenerate,
            onDisabledClick = onDisabledGenerate,
        ) {
            // Topic needs two taps: the first sets confirmTopic, which turns the label into "Yes,
            // make them" and shows the read-back; the second tap calls generate. Curriculum and
            // Photos call generate on the first tap.
            if (state.source == NoteSource.Topic && !confirming) {
                onConfirm(true)
            } else {
                onConfirm(false)
                model.generate()
            }
        }
        // Once the desk holds a slot, words or photos, it can be cleared in one go.
        if (state.grade != null || state.subject != null || state.chapter != null || state.topic.isNotBlank() ||
            state.freeText.isNotBlank() || state.photos.isNotEmpty() || shots.isNotEmpty()
        ) {
            // Start over also drops the read-back, so a cleared desk never shows a confirmation
            // for the old topic.
            Text(
                "Start over",
                Modifier.mjTap { onConfirm(false); model.clearDesk() }.padding(horizontal = 6.dp, vertical = 4.dp),
                color = muted,
                fontSize = 13.sp,
                fontFamily = inter,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** The saved sets, newest first: open one, or its menu; search by title. */
@Composable
internal fun Library(
    state: NotesState,
    model: NotesViewModel,
    covers: Map<String, NotePage>,
    renderer: NotePageRenderer,
    searching: Boolean,
    query: String,
    seeAll: Boolean,
    onToggleSearch: (Boolean) -> Unit,
    onQueryChange: (String) -> Unit,
    onSeeAll: () -> Unit,
    onMenu: (SavedNoteSet) -> Unit,
    onAddAnother: () -> Unit,
) {
    // Remembered without keys, so the time that libraryMeta compares against stays fixed while
    // this composable stays in the composition.
    val now = remember { System.currentTimeMillis() }
    // A blank query keeps every set; otherwise the trimmed query is matched case-insensitively, so
    // " alg " matches "Algebra basics".
    val found = state.library.filter { query.isBlank() || it.title.contains(query.trim(), ignoreCase = true) }
    // With 10 matches and neither search nor seeAll active, the first 6 are shown and the link
    // below reads "See all 10".
    val shown = if (seeAll || searching) found else found.take(LIBRARY_PREVIEW)
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("My notes", Modifier.weight(1f), color = textInk, fontSize = 21.sp, fontWeight = FontWeight.Bold, fontFamily = baloo)
            Box(
                Modifier.mjTap { onToggleSearch(!searching) }.clayPressed(inputFill, CircleShape).size(40.dp),
                contentAlignment = Alignment.Center,
            ) { MIcon(if (searching) "cross" else "search", 16.dp, muted) }
        }
        if (searching) NotesTextField(query, "Search my notes...", onQueryChange)
        // The empty hint depends on the whole library, not on the filter, so a search with no
        // matches shows nothing here.
        if (state.library.isEmpty()) {
            Text("Notes you make are kept here.", color = muted, fontSize = 14.sp, fontFamily = inter)
            NotesGhostText("Pick a chapter", onClick = onAddAnother)
        }
        shown.forEach { saved ->
            Row(
                Modifier.fillMaxWidth().mjTap { model.openSaved(saved.id) }.clayCard(RoundedCornerShape(20.dp), elevation = 8.dp)
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A set with no entry in covers passes null for its cover.
                NoteMiniCover(covers[saved.id], saved.pageCount, saved.title, 44.dp, renderer, elevation = 4.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(saved.title, color = textInk, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold, fontFamily = poppins, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(libraryMeta(saved, now), color = faint, fontSize = 12.sp, fontFamily = inter, maxLines = 1)
                }
                // The dots have their own tap target, separate from the row's open action, and
                // they open the menu.
                Box(Modifier.mjTap { onMenu(saved) }.size(40.dp), contentAlignment = Alignment.Center) { MIcon("dots", 16.dp, muted) }
            }
        }
        if (shown.size < found.size) NotesGhostText("See all ${found.size}", onClick = onSeeAll)
    }
}

/** The desk photos before they are used: turn, reorder, remove, accept a warning; then use them. */
@Composable
private fun PhotoReview(shots: List<PhotoShot>, vm: NotesViewModel, intake: PhotoIntake, onClose: () -> Unit) {
    // Tapping the backdrop only closes the review; the shots stay on the desk.
    NotesOverlay(onDismiss = onClose) {
        Text("Your photos", color = textInk, fontSize = 21.sp, fontWeight = FontWeight.Bold, fontFamily = baloo)
        Spacer(Modifier.height(12.dp))
        // weight with fill = false lets the list shrink to its content but not grow past the room
        // left, so the buttons below stay on screen while the list scrolls.
        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            shots.forEachIndexed { index, shot ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Decoded again only when the path or rotation changes, so Turn refreshes the
                    // thumbnail; a null bitmap leaves an empty grey box.
                    val thumb = remember(shot.path, shot.rotationDeg) { photoThumbBitmap(shot) }
                    Box(Modifier.size(56.dp).background(inputFill, RoundedCornerShape(8.dp))) {
                        thumb?.let { Image(it, "Photo ${index + 1}", Modifier.fillMaxSize()) }
                    }
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text("Photo ${index + 1}", color = textInk, fontSize = 14.sp, fontFamily = inter, fontWeight = FontWeight.SemiBold)
                        // The warning stays visible until the shot is marked dismissed through Use
                        // anyway.
                        if (shot.hardToRead && !shot.warningDismissed) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("Hard to read", color = alert, fontSize = 12.sp, fontFamily = inter)
                                NotesGhostText("Use anyway") { vm.dismissWarning(shot.id) }
                            }
                        }
                    }
                    NotesGhostText("Turn") { vm.rotateShot(shot.id) }
                    // The first photo has no Earlier button; any other photo moves one place up,
                    // from index 2 to 1.
                    if (index > 0) NotesGhostText("Earlier") { vm.moveShot(index, index - 1) }
                    NotesGhostText("Remove") { vm.removeShot(shot.id) }
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        NotesChipRow {
            NotesQuietChip("Take photos", intake.takePhoto)
            NotesQuietChip("From gallery", intake.pickFromGallery)
        }
        Spacer(Modifier.height(14.dp))
        // Disabled with no shots; confirmPhotos receives EncodePhotosRef and onClose.
        NotesGenerateCta(
            label = "Use ${shots.size} photo${if (shots.size == 1) "" else "s"}",
            enabled = shots.isNotEmpty(),
        ) { vm.confirmPhotos(EncodePhotosRef, onClose) }
    }
}

/** A card over a dimmed backdrop; tapping the backdrop dismisses it. */
@Composable
private fun NotesOverlay(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The backdrop is textInk at 28% alpha and covers the whole screen, and a tap on it calls
    // onDismiss.
    Box(
        Modifier.fillMaxSize().background(textInk.copy(alpha = 0.28f)).mjTap(onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // The outer 24dp padding keeps the card off the screen edges, the card is at most 520dp
        // wide, and the inner 24dp padding spaces the content.
        Column(
            Modifier.swallowTaps().padding(24.dp).widthIn(max = 520.dp)
                .clayCard(RoundedCornerShape(26.dp), elevation = 24.dp).padding(24.dp),
            content = content,
        )
    }
}

/** One slot of the curriculum choice; tapping it opens the picker at that step. */
@Composable
private fun SlotRow(label: String, value: String?, onClick: () -> Unit) {
    // Tapping the whole row calls onClick, and the label column is a fixed 80dp so the values line
    // up.
    Row(
        Modifier.fillMaxWidth().mjTap(onClick = onClick).clayPressed(inputFill, RoundedCornerShape(18.dp))
            .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.width(80.dp), color = muted, fontSize = 13.sp, fontFamily = inter)
        // A null value shows "Pick" in the faint colour; a long value is cut to one line with an
        // ellipsis.
        Text(value ?: "Pick", Modifier.weight(1f), color = if (value == null) faint else textInk, fontSize = 14.5.sp,
            fontFamily = inter, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        MIcon("chevR", 14.dp, faint)
    }
}

/**
 * A horizontally scrolling row, so chips wider than the card can be scrolled instead of being cut
 * off; NotesChipGap sets the space between chips.
 */
@Composable
private fun NotesChipRow(content: @Composable () -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = NotesChipGap) { content() }
}

/**
 * A text field with a hint, drawn on the pressed input fill.
 */
@Composable
private fun NotesTextField(value: String, hint: String, onChange: (String) -> Unit) {
    Box(
        Modifier.fillMaxWidth().clayPressed(inputFill, RoundedCornerShape(18.dp)).padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        // BasicTextField draws no placeholder of its own, so the hint is drawn beneath it in the
        // same Box and only while the value is empty.
        if (value.isEmpty()) Text(hint, color = faint, fontSize = 14.5.sp, fontFamily = inter)
        BasicTextField(
            value, onChange, Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = textInk, fontSize = 14.5.sp, fontFamily = inter),
            cursorBrush = SolidColor(notesAccent),
        )
    }
}

/** How many saved sets the desk lists before "See all". */
private const val LIBRARY_PREVIEW = 6
