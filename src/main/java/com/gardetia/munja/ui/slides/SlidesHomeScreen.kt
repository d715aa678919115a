/*
 * The slides desk. SlidesHomeScreen collects four view-model flows (shots, note covers, deck
 * covers, notice) and keeps the open or closed state of each overlay in remembered local state. It
 * hands that state and its setters down to SlidesHomeBody, then draws the overlays after the body
 * inside one Box, so each one it opens sits on top. CreateCard turns SlidesState into chips whose
 * taps go straight to the view model's change methods. Library filters the saved decks by class
 * and title. TopicSheet, PhotoTray and DeckMenu all draw into DeskSheet, a card over a dimmed
 * backdrop that closes on an outside tap.
 */
package com.gardetia.munja.ui.slides

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.notes.NotePage
import com.gardetia.munja.core.slides.DeckSource
import com.gardetia.munja.core.slides.DeckSummary
import com.gardetia.munja.core.slides.LessonShape
import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.core.slides.SlideLanguage
import com.gardetia.munja.core.slides.SlidesLimits
import com.gardetia.munja.core.slides.SlidesState
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.notes.CurriculumPicker
import com.gardetia.munja.ui.notes.PhotoIntake
import com.gardetia.munja.ui.notes.PhotoShot
import com.gardetia.munja.ui.notes.PickerStep
import com.gardetia.munja.ui.notes.photoThumbBitmap
import com.gardetia.munja.ui.notes.render.NotePageCanvas
import com.gardetia.munja.ui.notes.render.NotePageRenderer
import com.gardetia.munja.ui.notes.render.rememberNotePageRenderer
import com.gardetia.munja.ui.notes.swallowTaps
import com.gardetia.munja.ui.slides.render.SlideCanvas
import com.gardetia.munja.ui.slides.render.rememberSlideCanvas
import com.gardetia.munja.ui.theme.alert
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.clayPressed
import com.gardetia.munja.ui.theme.faint
import com.gardetia.munja.ui.theme.inputFill
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.poppins
import com.gardetia.munja.ui.theme.textInk

/**
 * The desk: make a period (source, language, shape, length) beside My decks. The curriculum
 * picker, the typed topic, the photo tray and a deck's menu open over it.
 */
@Composable
fun SlidesHomeScreen(state: SlidesState, vm: SlidesViewModel) {
    val shots by vm.shots.collectAsState()
    val noteCovers by vm.noteCovers.collectAsState()
    val covers by vm.covers.collectAsState()
    val notice by vm.notice.collectAsState()
    val renderer = rememberNotePageRenderer()
    val canvas = rememberSlideCanvas()
    // Kept as the state object rather than a delegated var, so it is handed to SlidesHomeBody
    // whole; there it is the counter that a refused Make tap bumps.
    val pulseKey = remember { mutableStateOf(0) }
    // Null means the curriculum picker is closed; any step opens it at that step.
    var pickerStep by remember { mutableStateOf<PickerStep?>(null) }
    var customOpen by remember { mutableStateOf(false) }
    var trayOpen by remember { mutableStateOf(false) }
    var searching by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var seeAll by remember { mutableStateOf(false) }
    // The class filter for My decks; null means every class.
    var filter by remember { mutableStateOf<Int?>(null) }
    // menuFor is the deck whose menu is open; deleting is the deck waiting on the delete
    // confirmation. Delete moves a deck from the first to the second.
    var menuFor by remember { mutableStateOf<DeckSummary?>(null) }
    var deleting by remember { mutableStateOf<DeckSummary?>(null) }
    // Photos that arrive open the tray, so they are checked before they count.
    val intake = rememberSlidesPhotoIntake(vm) { trayOpen = true }

    // Order of children is stacking order: the body first, then each overlay that is set, and the
    // toast last so it shows over everything.
    Box(Modifier.fillMaxSize()) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            SlidesHomeBody(
                state, vm, intake, renderer, canvas, shots, noteCovers, pulseKey,
                { pickerStep = it }, { customOpen = it }, { trayOpen = it }, covers,
                searching, { searching = it }, query, { query = it }, seeAll, { seeAll = it },
                filter, { filter = it }, { menuFor = it },
            )
        }
        // Besides picking a slot, the picker can switch the desk to a typed topic, which also
        // opens the topic sheet.
        pickerStep?.let { step ->
            BackHandler { pickerStep = null }
            CurriculumPicker(
                state.curriculum, step, state.grade, state.subject,
                onPicked = { grade, subject, chapter -> pickerStep = null; vm.onSlotPicked(grade, subject, chapter) },
                onTypeInstead = { pickerStep = null; vm.onSourceChanged(DeckSource.Topic); customOpen = true },
                onClose = { pickerStep = null },
            )
        }
        // Each overlay has its own BackHandler while it is shown, so Back closes that overlay
        // instead of leaving the screen.
        if (customOpen) {
            BackHandler { customOpen = false }
            TopicSheet(state, vm) { customOpen = false }
        }
        if (trayOpen) {
            BackHandler { trayOpen = false }
            PhotoTray(shots, vm, intake) { trayOpen = false }
        }
        menuFor?.let { summary ->
            BackHandler { menuFor = null }
            // Delete only closes the menu and moves the deck to deleting, so vm.delete runs only
            // after the confirmation's second tap.
            DeckMenu(
                summary, { menuFor = null },
                onOpen = { menuFor = null; vm.openSaved(summary.id) },
                onDuplicate = { menuFor = null; vm.duplicate(summary.id) },
                onDelete = { menuFor = null; deleting = summary },
            )
        }
        deleting?.let { summary ->
            BackHandler { deleting = null }
            SlidesConfirm(
                "Delete \"${summary.title}\"?",
                "This one goes for good - there is no undo.",
                "Keep it",
                "Delete",
                { deleting = null },
                { deleting = null; vm.delete(summary.id) },
            )
        }
        // The toast gets the notice's hash as its first argument and calls noticeShown back on the
        // view model.
        notice?.let { text -> SlidesToast(text.hashCode(), text) { vm.noticeShown() } }
    }
}

/** English or Marathi for the deck to be made. */
@Composable
internal fun LanguageSwitch(language: SlideLanguage, onLanguageChanged: (SlideLanguage) -> Unit) {
    // One chip per SlideLanguage entry; the chip equal to the current language is the selected
    // one.
    Row(horizontalArrangement = slidesChipGap) {
        for (option in SlideLanguage.entries) {
            SlidesChoiceChip(languageLabel(option), option == language) { onLanguageChanged(option) }
        }
    }
}

/**
 * Make a period: what it is made from, its shape and length, and the Make button. A refused tap
 * bumps [pulse], which shows what is still missing.
 */
@Composable
internal fun CreateCard(
    state: SlidesState,
    model: SlidesViewModel,
    shots: List<PhotoShot>,
    intake: PhotoIntake,
    compact: Boolean,
    noteCovers: Map<String, NotePage>,
    renderer: NotePageRenderer,
    pulse: Int,
    onPulse: () -> Unit,
    onPickerStep: (PickerStep) -> Unit,
    onCustom: () -> Unit,
    onTray: () -> Unit,
) {
    // Only the Make button's label depends on this.
    val marathi = state.language == SlideLanguage.Marathi
    Column(
        Modifier.fillMaxWidth().clayCard(RoundedCornerShape(28.dp)).padding(if (compact) 20.dp else 26.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Make a period", color = textInk, fontSize = 23.sp, fontWeight = FontWeight.Bold, fontFamily = baloo)
        SlidesFieldLabel("Make it from")
        ChipRow {
            for (source in DeckSource.entries) {
                SlidesChoiceChip(sourceLabel(source), state.source == source) { model.onSourceChanged(source) }
            }
        }
        when (state.source) {
            // Joins whichever parts are set. Grade 7 and subject "Science" with no chapter give
            // "Class 7 · Science"; all three null gives the prompt. A tap opens the picker at
            // Class when no class is set, otherwise at Chapter.
            DeckSource.Curriculum -> SlidesQuietChip(
                listOfNotNull(state.grade?.let { "Class $it" }, state.subject, state.chapter).joinToString(" · ")
                    .ifEmpty { "Pick a class, subject and chapter" },
            ) { onPickerStep(if (state.grade == null) PickerStep.Class else PickerStep.Chapter) }
            // With no saved notes there is nothing to pick, so a line stands in for the chips.
            DeckSource.MyNotes -> if (state.noteLibrary.isEmpty()) {
                Text("No saved notes yet.", color = faint, fontSize = 13.sp, fontFamily = inter)
            } else {
                ChipRow {
                    for (note in state.noteLibrary) {
                        Column(Modifier.width(104.dp).mjTap { model.onNotePicked(note) }) {
                            // A note's cover is drawn only once noteCovers holds its id; until
                            // then the column shows just the title.
                            noteCovers[note.id]?.let { NotePageCanvas(it, 1, Modifier.fillMaxWidth(), renderer) }
                            // The note that is the current source is inked; the rest are muted.
                            Text(
                                note.title, maxLines = 2, overflow = TextOverflow.Ellipsis, fontSize = 12.sp, fontFamily = inter,
                                color = if (note.id == state.sourceNoteId) slidesInk else muted, fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
            }
            DeckSource.Topic -> SlidesQuietChip(state.topic.ifBlank { "Tap to type the topic" }, onCustom)
            DeckSource.Photos -> ChipRow {
                SlidesQuietChip("Take photos") { intake.takePhoto() }
                SlidesQuietChip("From gallery") { intake.pickFromGallery() }
                // The count chip appears once there are shots. It opens the tray and compares
                // taken shots with those in use: 3 shots with 2 in use reads "3 photos · 2 in
                // use", and 1 shot reads "1 photo".
                if (shots.isNotEmpty()) SlidesQuietChip("${shots.size} photo${if (shots.size == 1) "" else "s"} · ${state.photos.size} in use", onTray)
            }
        }
        // Typed topics and photos carry no class of their own; pick one here.
        if (state.source == DeckSource.Topic || state.source == DeckSource.Photos) {
            ChipRow {
                // One chip per class in the curriculum, in the curriculum's order.
                for (grade in state.curriculum.map { it.grade }) {
                    SlidesChoiceChip("Class $grade", state.grade == grade) {
                        // The source is read before onSlotPicked and set again after it. Picking a
                        // class here therefore leaves the desk on Topic or Photos, whatever
                        // onSlotPicked does to the source.
                        val source = state.source
                        model.onSlotPicked(grade, null, null)
                        model.onSourceChanged(source)
                    }
                }
            }
        }
        if (state.recall.isNotEmpty()) {
            SlidesFieldLabel("Or start again from a saved deck")
            ChipRow { for (saved in state.recall) SlidesQuietChip(saved.title) { model.onRecallPicked(saved) } }
        }
        SlidesFieldLabel("Shape")
        ChipRow {
            for (shape in LessonShape.entries) {
                SlidesChoiceChip(shapeLabel(shape), state.shape == shape) { model.onShapeChanged(shape) }
            }
        }
        SlidesFieldLabel("Length")
        ChipRow {
            // The lengths come from SlidesLimits.DURATION_OPTIONS. Their labels follow the deck
            // language, so switching language relabels them.
            for (minutes in SlidesLimits.DURATION_OPTIONS) {
                SlidesChoiceChip(minutesLabel(minutes, state.language), state.durationMinutes == minutes) { model.onDurationChanged(minutes) }
            }
        }
        Text(shapePreviewCaption(state.durationMinutes), color = muted, fontSize = 13.sp, fontFamily = inter)
        // Hidden until the first refused tap, because pulse starts at 0. It goes away again as
        // soon as canGenerate turns true.
        if (pulse > 0 && !state.canGenerate) {
            Text(missingLine(state), color = alert, fontSize = 13.sp, fontFamily = inter, fontWeight = FontWeight.SemiBold)
        }
        // The Make button gets canGenerate, onPulse as its refusal callback and generate as its
        // action.
        SlidesPlanCta(if (marathi) "स्लाइड्स बनवा" else "Make the slides", state.canGenerate, onRefused = onPulse) { model.generate() }
        // Once the desk holds a slot, words or photos, it can be cleared in one go.
        if (state.grade != null || state.subject != null || state.chapter != null || state.sourceNoteId != null ||
            state.topic.isNotBlank() || state.freeText.isNotBlank() || state.photos.isNotEmpty() || shots.isNotEmpty()
        ) {
            // Offered only while the check above finds something on the desk, including shots not
            // yet in use.
            Text("Start over", color = muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter,
                modifier = Modifier.mjTap { model.clearDesk() }.padding(horizontal = 6.dp, vertical = 4.dp))
        }
    }
}

/** What the form still needs before it can make a deck. */
private fun missingLine(state: SlidesState): String = when {
    // Checked in this order, so a missing class is named first whatever the source is. Curriculum
    // with class 8 and no chapter gives "Pick a chapter first."; Photos, the only source left,
    // falls to the last line.
    state.grade == null -> "Pick a class first."
    state.source == DeckSource.Curriculum -> "Pick a chapter first."
    state.source == DeckSource.MyNotes -> "Pick one of your notes first."
    state.source == DeckSource.Topic -> "Type a topic first."
    else -> "Add photos and tap Use these photos first."
}

/**
 * My decks: search, a class filter and the saved decks, newest first, each opening on a tap with
 * a menu for the rest. Five show until See all.
 */
@Composable
internal fun Library(
    state: SlidesState,
    model: SlidesViewModel,
    covers: Map<String, SlideDeck>,
    canvas: SlideCanvas,
    searching: Boolean,
    query: String,
    seeAll: Boolean,
    filter: Int?,
    onToggleSearch: (Boolean) -> Unit,
    onQueryChange: (String) -> Unit,
    onFilter: (Int?) -> Unit,
    onSeeAll: () -> Unit,
    onMenu: (DeckSummary) -> Unit,
    onAddAnother: () -> Unit,
) {
    // Remembered once, so the ages libraryMeta shows are measured from when the list first
    // appeared and don't change while it stays shown.
    val now = remember { System.currentTimeMillis() }
    // Both filters apply in turn, and a blank query passes every deck. The query is trimmed and
    // matched case-insensitively, so " light " finds "Light and shadow".
    val found = state.library
        .filter { filter == null || it.grade == filter }
        .filter { query.isBlank() || it.title.contains(query.trim(), ignoreCase = true) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("My decks", Modifier.weight(1f), color = textInk, fontSize = 21.sp, fontWeight = FontWeight.Bold, fontFamily = baloo)
            SlidesGhostText(if (searching) "Close search" else "Search") { onToggleSearch(!searching) }
        }
        if (searching) {
            BasicTextField(
                query, onQueryChange,
                Modifier.fillMaxWidth().clayPressed(inputFill, CircleShape).padding(horizontal = 18.dp, vertical = 14.dp),
                textStyle = TextStyle(color = textInk, fontSize = 14.sp, fontFamily = inter),
                singleLine = true, cursorBrush = SolidColor(slidesAccent),
            )
        }
        // Classes are taken from the whole library, not the filtered list, so the filter chips
        // stay put while a search narrows the rows. They show only when decks span more than one
        // class.
        val grades = state.library.map { it.grade }.distinct().sorted()
        if (grades.size > 1) {
            ChipRow {
                SlidesChoiceChip("All", filter == null) { onFilter(null) }
                for (grade in grades) SlidesChoiceChip("Class $grade", filter == grade) { onFilter(grade) }
            }
        }
        // An empty library gets a hint and a link that calls onAddAnother.
        if (state.library.isEmpty()) {
            Text("No decks yet. The first one you make lands here.", color = faint, fontSize = 13.sp, fontFamily = inter)
            SlidesGhostText("Pick a chapter", onClick = onAddAnother)
        }
        // Only the first five matches show until See all is tapped.
        for (summary in if (seeAll) found else found.take(5)) {
            Row(
                Modifier.fillMaxWidth().mjTap { model.openSaved(summary.id) }.clayCard(RoundedCornerShape(20.dp), elevation = 10.dp).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val cover = covers[summary.id]
                // Until a deck's cover is loaded, SlideMini gets null for the first slide and only
                // the title.
                SlideMini(cover?.livingSlides?.firstOrNull(), summary.title, 96.dp, canvas, elevation = 4.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(summary.title, color = textInk, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold, fontFamily = poppins, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(libraryMeta(summary, now), color = faint, fontSize = 12.sp, fontFamily = inter, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // The dots open this deck's menu; a tap anywhere else on the row opens the deck.
                Box(Modifier.mjTap { onMenu(summary) }.size(40.dp), contentAlignment = Alignment.Center) { MIcon("dots", 16.dp, muted) }
            }
        }
        // Shown only when more than five decks match; 7 matches give "See all 7".
        if (!seeAll && found.size > 5) SlidesGhostText("See all ${found.size}", onClick = onSeeAll)
    }
}

/**
 * Each ChipRow remembers its own scroll position, so long rows scroll sideways on their own.
 */
@Composable
private fun ChipRow(content: @Composable () -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 3.dp), horizontalArrangement = slidesChipGap) { content() }
}

/** A card over a dimmed backdrop; a tap on the backdrop closes it. */
@Composable
private fun DeskSheet(onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The backdrop takes a tap anywhere outside the card as a close. imePadding keeps the card
    // clear of the keyboard, and the card is at most 520 dp wide.
    Box(Modifier.fillMaxSize().background(textInk.copy(alpha = 0.28f)).mjTap(onClick = onClose), contentAlignment = Alignment.Center) {
        Column(
            Modifier.swallowTaps().imePadding().padding(24.dp).widthIn(max = 520.dp)
                .clayCard(RoundedCornerShape(26.dp), elevation = 24.dp).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) { content() }
    }
}

/** The typed topic and, under it, anything else the period should hold. */
@Composable
private fun TopicSheet(state: SlidesState, vm: SlidesViewModel, onClose: () -> Unit) {
    // Both fields write to the view model on every change, so Done (or a tap outside) only closes
    // the sheet; nothing is lost by closing.
    DeskSheet(onClose) {
        Text("What is the period about?", color = textInk, fontSize = 21.sp, fontWeight = FontWeight.Bold, fontFamily = baloo)
        SlidesFieldLabel("Topic")
        SheetField(state.topic, "Photosynthesis", vm::onTopicChanged)
        SlidesFieldLabel("Anything it must hold (optional)")
        SheetField(state.freeText, "The experiment with the leaf and iodine", vm::onFreeTextChanged)
        SlidesPillButton("Done", Modifier.align(Alignment.End), onClick = onClose)
    }
}

@Composable
private fun SheetField(value: String, hint: String, onChange: (String) -> Unit) {
    // The hint is drawn under the field only while the value is empty.
    Box(Modifier.fillMaxWidth().clayPressed(inputFill, RoundedCornerShape(20.dp)).padding(horizontal = 18.dp, vertical = 15.dp)) {
        if (value.isEmpty()) Text(hint, color = faint, fontSize = 14.sp, fontFamily = inter)
        BasicTextField(
            value, onChange, Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = textInk, fontSize = 14.5.sp, fontFamily = inter), cursorBrush = SolidColor(slidesAccent),
        )
    }
}

/** The shots on the desk: turn or drop each, add more, then use them for the deck. */
@Composable
private fun PhotoTray(shots: List<PhotoShot>, vm: SlidesViewModel, intake: PhotoIntake, onClose: () -> Unit) {
    DeskSheet(onClose) {
        Text("Your photos", color = textInk, fontSize = 21.sp, fontWeight = FontWeight.Bold, fontFamily = baloo)
        ChipRow {
            for (shot in shots) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The thumbnail is made once per shot. When it comes back null, a plain box
                    // stands in.
                    val thumb = remember(shot) { photoThumbBitmap(shot) }
                    if (thumb != null) {
                        Image(thumb, "Photo", Modifier.size(96.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop)
                    } else {
                        Box(Modifier.size(96.dp).clayPressed(inputFill, RoundedCornerShape(12.dp)))
                    }
                    // Shown only for shots flagged hard to read whose warning has not been
                    // dismissed.
                    if (shot.hardToRead && !shot.warningDismissed) Text("Hard to read", color = alert, fontSize = 11.sp, fontFamily = inter)
                    Row {
                        SlidesGhostText("Turn") { vm.rotateShot(shot.id) }
                        SlidesGhostText("Remove") { vm.removeShot(shot.id) }
                    }
                }
            }
        }
        ChipRow {
            SlidesQuietChip("Take another") { intake.takePhoto() }
            SlidesQuietChip("From gallery") { intake.pickFromGallery() }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.weight(1f))
            SlidesGhostText("Not now", onClick = onClose)
            Spacer(Modifier.width(12.dp))
            // confirmPhotos gets a new PhotoEncoder on each tap, along with onClose.
            SlidesPillButton("Use these photos") { vm.confirmPhotos(PhotoEncoder(), onClose) }
        }
    }
}

/** A saved deck's menu. */
@Composable
private fun DeckMenu(summary: DeckSummary, onClose: () -> Unit, onOpen: () -> Unit, onDuplicate: () -> Unit, onDelete: () -> Unit) {
    // Each row's callback, as SlidesHomeScreen passes it, clears the menu before acting.
    DeskSheet(onClose) {
        Text(summary.title, color = textInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = poppins, maxLines = 1, overflow = TextOverflow.Ellipsis)
        SlidesMenuRow("eye", "Open", onOpen)
        SlidesMenuRow("pages", "Duplicate", onDuplicate)
        SlidesMenuRow("trash", "Delete", onDelete, alert)
    }
}
