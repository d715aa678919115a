/*
 * Shows a modal picker over a dim backdrop that walks the user from a class to a subject to a
 * chapter, then reports the chosen triple. Three remembered values drive it: the grade, the
 * subject and the current step. The subject and chapter lists are derived from these on each
 * composition by looking them up in the supplied grades. The system Back, the header back button
 * and the breadcrumb chips all move the step up a tier, and going up to the subject tier also
 * clears the search query. A chapter tap reports the grade, subject and chapter to the caller and
 * then closes; the type-instead link calls its own callback and then closes.
 */
package com.gardetia.munja.ui.notes

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.notes.CurriculumGrade
import com.gardetia.munja.core.notes.CurriculumSubject
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.borderCool
import com.gardetia.munja.ui.theme.faint
import com.gardetia.munja.ui.theme.inputFill
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.labelMuted
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.notesAccent
import com.gardetia.munja.ui.theme.notesGradShade
import com.gardetia.munja.ui.theme.notesInk
import com.gardetia.munja.ui.theme.notesTint
import com.gardetia.munja.ui.theme.poppins
import com.gardetia.munja.ui.theme.textInk
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.clayPressed

/**
 * The class -> subject -> chapter picker, centred over a dim overlay. [initialGrade] /
 * [initialSubject] prefill the picker; [onPicked] fires with grade, subject and chapter on a
 * chapter tap, after which the picker closes. [onTypeInstead] is offered on every tier as the
 * way out to typing the chapter.
 */
@Composable
fun CurriculumPicker(
    grades: List<CurriculumGrade>,
    startStep: PickerStep,
    initialGrade: Int?,
    initialSubject: String?,
    onPicked: (grade: Int, subject: String, chapter: String) -> Unit,
    onTypeInstead: () -> Unit,
    onClose: () -> Unit,
) {
    // Each of these remember blocks has no keys, so the initial arguments are read only on the
    // first composition; later changes to initialGrade or initialSubject do not reset the picker
    // while it stays in the composition.
    var grade by remember { mutableStateOf(initialGrade) }
    var subject by remember { mutableStateOf(initialSubject) }
    // Resume at depth when the requested start step is backed by the prefill; otherwise start at Class.
    var step by remember {
        mutableStateOf(
            when {
                // The Chapter tier needs both a grade and a subject to list anything. A request
                // for Chapter with a grade but no subject falls to the next branch and opens at
                // Subject. A request for Chapter with no grade falls through to Class.
                startStep == PickerStep.Chapter && grade != null && subject != null -> PickerStep.Chapter
                // Any non-Class request backed by a grade lands here. For example, startStep
                // Subject with initialGrade 8 opens the Subject tier for class 8, and startStep
                // Chapter with grade 8 and a null subject does the same.
                startStep != PickerStep.Class && grade != null -> PickerStep.Subject
                else -> PickerStep.Class
            },
        )
    }
    // The chapter search text. Every move from the chapter tier back to the subject tier clears
    // it, so a stale filter is never shown for a different subject.
    var query by remember { mutableStateOf("") }

    // gradeEntry is null when no grade is chosen or the chosen number is missing from grades, and
    // orEmpty then gives an empty subject list. That empty list is what the Subject tier's
    // empty-state message checks.
    val gradeEntry = grades.find { it.grade == grade }
    val subjects: List<CurriculumSubject> = gradeEntry?.subjects.orEmpty()
    // Subjects are matched by exact name. A null subject, or a name the current grade does not
    // list, yields no chapters.
    val chapters: List<String> = subjects.find { it.name == subject }?.chapters.orEmpty()

    // System Back: up one tier, closing the picker only at the top.
    val stepBack: () -> Unit = {
        when (step) {
            // Only at the top tier does Back leave the picker; deeper tiers keep it open and step
            // up.
            PickerStep.Class -> onClose()
            PickerStep.Subject -> step = PickerStep.Class
            PickerStep.Chapter -> {
                query = ""
                step = PickerStep.Subject
            }
        }
    }

    // While the picker is composed this handler receives system Back, so the press climbs tiers
    // instead of going to the screen underneath.
    BackHandler(onBack = stepBack)

    // The full-screen dimmed layer: a tap anywhere on it closes the picker without picking
    // anything.
    Box(
        Modifier
            .fillMaxSize()
            .background(textInk.copy(alpha = 0.28f))
            .mjTap(onClick = onClose),
        contentAlignment = Alignment.Center,
    ) {
        // swallowTaps comes before the outer padding in this chain, so it applies to the whole
        // card including its 24dp margin. The width and height caps keep the card bounded on large
        // screens, and the inner padding insets the content from the card edge.
        Column(
            Modifier
                .swallowTaps()
                .padding(24.dp)
                .widthIn(max = 880.dp)
                .heightIn(max = 640.dp)
                .clayCard(RoundedCornerShape(26.dp), elevation = 24.dp)
                .padding(horizontal = 28.dp, vertical = 24.dp),
        ) {
            // The header's back button repeats the tier logic of stepBack, except that at Class it
            // does nothing. The header only draws the button off the Class tier, so that branch is
            // never reached from a tap.
            PickerHeader(
                step,
                onBack = {
                    when (step) {
                        PickerStep.Class -> Unit
                        PickerStep.Subject -> step = PickerStep.Class
                        PickerStep.Chapter -> {
                            query = ""
                            step = PickerStep.Subject
                        }
                    }
                },
                onClose = onClose,
            )

            // The breadcrumb appears only below the top tier, since at Class there are no
            // ancestors to show.
            if (step != PickerStep.Class) {
                Spacer(Modifier.height(14.dp))
                // A quiet breadcrumb of the ancestors still in force - tap to re-open them.
                Row(horizontalArrangement = NotesChipGap) {
                    // The class chip shows whenever a grade is set, and tapping it returns to the
                    // Class tier while keeping the grade and subject.
                    grade?.let { g ->
                        NotesQuietChip("Class $g") { step = PickerStep.Class }
                    }
                    // The subject chip appears only on the Chapter tier. On the Subject tier a
                    // prefilled subject stays in state but is not shown, because that tier is
                    // where it gets chosen. Tapping the chip clears the query, like the other
                    // routes back to Subject.
                    subject?.let { s ->
                        if (step == PickerStep.Chapter) {
                            NotesQuietChip(s) {
                                query = ""
                                step = PickerStep.Subject
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(20.dp))

            // Body: the active tier fills the remaining height; the type-instead link sits below it
            // on every tier.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // Exactly one tier body is drawn. It sits inside a weighted box, so it takes
                // whatever height the header, breadcrumb and bottom link leave within the 640dp
                // cap.
                when (step) {
                    PickerStep.Class -> {
                        // An empty class list shows the hint to type the chapter instead of an
                        // empty grid.
                        if (grades.isEmpty()) {
                            OfflineNote("The class list isn't here right now.")
                        } else {
                            Column(
                                Modifier.align(Alignment.TopCenter),
                                verticalArrangement = Arrangement.spacedBy(14.dp),
                            ) {
                                // Grades are laid out three per row in list order. For example,
                                // seven grades give rows of 3, 3 and 1, and the short last row is
                                // centred by the parent column's alignment.
                                for (row in grades.chunked(3)) {
                                    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                                        for (g in row) {
                                            // Each card sets the grade, may drop the subject, and
                                            // then advances to Subject.
                                            Column(
                                                Modifier
                                                    .mjTap(onClick = {
                                                        grade = g.grade
                                                        // A changed class invalidates a subject
                                                        // the new class does not list.
                                                        val gSubjects = grades
                                                            .find { it.grade == g.grade }
                                                            ?.subjects.orEmpty()
                                                        if (gSubjects.none { it.name == subject }) {
                                                            // The new grade's subjects are looked up afresh
                                                            // here, because the derived subjects value still
                                                            // belongs to the previous grade in this composition.
                                                            // For example, switching from a class listing
                                                            // Physics to one listing only Science clears a
                                                            // remembered Physics, while a subject both classes
                                                            // list is kept.
                                                            subject = null
                                                        }
                                                        step = PickerStep.Subject
                                                    })
                                                    .clayCard(RoundedCornerShape(20.dp), elevation = 10.dp)
                                                    .size(width = 152.dp, height = 96.dp)
                                                    .padding(vertical = 16.dp),
                                                verticalArrangement = Arrangement.Top,
                                                horizontalAlignment = Alignment.CenterHorizontally,
                                            ) {
                                                Text(
                                                    "Class",
                                                    color = labelMuted,
                                                    fontSize = 11.sp,
                                                    fontFamily = inter,
                                                )
                                                Text(
                                                    "${g.grade}",
                                                    color = notesInk,
                                                    fontSize = 32.sp,
                                                    fontWeight = FontWeight.Bold,
                                                    fontFamily = baloo,
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // This tier reads the subjects derived above from the current grade. It shows
                    // the empty message both when the grade lists no subjects and when the grade
                    // is not found.
                    PickerStep.Subject -> {
                        // No grade entry and a grade entry with no subjects both reach this
                        // message.
                        if (subjects.isEmpty()) {
                            OfflineNote("No subjects listed for that class yet.")
                        } else {
                            Column(
                                Modifier.align(Alignment.TopCenter),
                                verticalArrangement = Arrangement.spacedBy(14.dp),
                            ) {
                                // Subjects go four per row, so six subjects become rows of 4 and
                                // 2.
                                for (row in subjects.chunked(4)) {
                                    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                                        for (s in row) {
                                            // Choosing a subject clears any leftover query before
                                            // opening its chapters, so the new list starts
                                            // unfiltered.
                                            Column(
                                                Modifier
                                                    .mjTap(onClick = {
                                                        subject = s.name
                                                        query = ""
                                                        step = PickerStep.Chapter
                                                    })
                                                    .clayCard(RoundedCornerShape(20.dp), elevation = 10.dp)
                                                    .size(width = 176.dp, height = 108.dp)
                                                    .padding(14.dp),
                                                verticalArrangement = Arrangement.spacedBy(9.dp),
                                                horizontalAlignment = Alignment.CenterHorizontally,
                                            ) {
                                                // The subject glyph sits inside a tonal tile.
                                                Box(
                                                    Modifier
                                                        .clayChip(
                                                            notesTint,
                                                            notesInk,
                                                            RoundedCornerShape(12.dp),
                                                        )
                                                        .size(34.dp),
                                                    contentAlignment = Alignment.Center,
                                                ) {
                                                    // The glyph name comes from subjectIcon's keyword
                                                    // match on the subject name, not from the data.
                                                    MIcon(
                                                        subjectIcon(s.name),
                                                        18.dp,
                                                        notesAccent,
                                                    )
                                                }
                                                // Two lines at 17sp line height fit the 108dp card
                                                // alongside the 34dp tile; longer names are cut with
                                                // an ellipsis.
                                                Text(
                                                    s.name,
                                                    color = textInk,
                                                    fontSize = 13.5.sp,
                                                    fontWeight = FontWeight.SemiBold,
                                                    fontFamily = poppins,
                                                    textAlign = TextAlign.Center,
                                                    lineHeight = 17.sp,
                                                    overflow = TextOverflow.Ellipsis,
                                                    maxLines = 2,
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Chapters are derived from both grade and subject, so this tier lists nothing
                    // unless both resolve in grades.
                    PickerStep.Chapter -> {
                        // Case-insensitive filter over the subject's chapters; a blank query shows all.
                        val filtered = remember(chapters, query) {
                            // Only surrounding spaces are trimmed before matching. For example, a
                            // query of " alg " matches "Algebra" and "Linear Algebra", and a query
                            // of only spaces shows every chapter.
                            val q = query.trim()
                            if (q.isBlank()) chapters else chapters.filter { it.contains(q, ignoreCase = true) }
                        }
                        // matchParentSize makes this column exactly as large as the weighted body
                        // box without feeding back into how that box is measured, which leaves the
                        // inner list a definite height to weight into.
                        Column(Modifier.matchParentSize()) {
                            // Recessed search field with a Search IME action; the list filters live.
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clayPressed(inputFill, CircleShape)
                                    .height(52.dp)
                                    .padding(horizontal = 18.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The leading search glyph is purely decorative and has no tap
                                // action.
                                MIcon("search", 17.dp, faint)
                                Spacer(Modifier.width(11.dp))
                                Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                                    // The placeholder is drawn under the field only while the
                                    // query is truly empty; a query of just spaces hides it even
                                    // though the filter treats that query as blank.
                                    if (query.isEmpty()) {
                                        // The hint names whichever ancestors are set, for example
                                        // "Search Class 8 Science chapters...".
                                        Text(
                                            "Search ${
                                                listOfNotNull(
                                                    grade?.let { "Class $it" },
                                                    subject,
                                                ).joinToString(" ")
                                            } chapters...".trim(),
                                            color = faint,
                                            fontSize = 14.5.sp,
                                            fontFamily = inter,
                                            maxLines = 1,
                                        )
                                    }
                                    // The field drives the query directly. Each keystroke
                                    // recomposes and recomputes the remembered filter, because the
                                    // query is one of its keys. The Search IME action only sets
                                    // the keyboard's action key, and no action handler is
                                    // supplied.
                                    BasicTextField(
                                        value = query,
                                        onValueChange = { query = it },
                                        modifier = Modifier.fillMaxWidth(),
                                        singleLine = true,
                                        textStyle = TextStyle(
                                            color = textInk,
                                            fontSize = 15.sp,
                                            fontFamily = inter,
                                        ),
                                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                                        cursorBrush = SolidColor(notesAccent),
                                    )
                                }
                            }
                            // A fixed gap separates the search pill from whichever of the list or
                            // the empty message follows.
                            Spacer(Modifier.height(14.dp))

                            // The empty branch tells apart a subject with no chapters at all from
                            // a query that filters every chapter out.
                            if (filtered.isEmpty()) {
                                Box(
                                    Modifier.fillMaxWidth().weight(1f),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // The message choice checks the full chapter list, not the
                                    // filtered one, so an unmatched query never claims the subject
                                    // is empty.
                                    Text(
                                        if (chapters.isEmpty()) {
                                            "No chapters listed for that subject yet."
                                        } else {
                                            "Nothing matches that."
                                        },
                                        color = muted,
                                        fontSize = 14.5.sp,
                                        fontFamily = inter,
                                    )
                                }
                            } else {
                                // The list takes the remaining height and scrolls on its own,
                                // while the search field above stays fixed.
                                LazyColumn(
                                    Modifier.fillMaxWidth().weight(1f),
                                    verticalArrangement = Arrangement.spacedBy(9.dp),
                                ) {
                                    // The chapter name is the item key, so chapter names within
                                    // one subject need to be distinct, because LazyColumn requires
                                    // unique keys. A chapter tap without a chosen grade returns
                                    // early and neither reports nor closes; a missing subject is
                                    // sent as an empty string. onPicked runs before onClose.
                                    items(filtered, key = { it }) { chapter ->
                                        Row(
                                            Modifier
                                                .mjTap(onClick = {
                                                    val g = grade ?: return@mjTap
                                                    onPicked(g, subject.orEmpty(), chapter)
                                                    onClose()
                                                })
                                                .clayCard(RoundedCornerShape(18.dp))
                                                .height(48.dp)
                                                .padding(start = 14.dp, end = 18.dp),
                                            verticalAlignment = Alignment.CenterVertically,
                                        ) {
                                            // Numbered by position in the subject's full chapter list.
                                            Text(
                                                (chapters.indexOf(chapter) + 1).toString(),
                                                color = faint,
                                                fontSize = 11.5.sp,
                                                fontFamily = inter,
                                                modifier = Modifier.width(32.dp),
                                            )
                                            // The title takes the row's remaining width after the
                                            // fixed 32dp number column and is cut to one line.
                                            Text(
                                                chapter,
                                                color = textInk,
                                                fontSize = 14.5.sp,
                                                fontFamily = inter,
                                                overflow = TextOverflow.Ellipsis,
                                                maxLines = 1,
                                                modifier = Modifier.weight(1f),
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Numbers come from the unfiltered list, so they stay the same while filtering. For
            // example, if a search leaves only the chapter at index 4 of the subject, that row
            // still reads 5. With duplicate names, indexOf gives the first match.
            Spacer(Modifier.height(14.dp))
            // The way out to typing the chapter, present on every tier.
            NotesGhostText(
                "Can't see your chapter? Type it instead",
                Modifier.align(Alignment.CenterHorizontally),
            ) {
                // The type-instead callback runs first and then the picker closes. The link sits
                // outside the weighted body, so it stays visible on every tier and in every empty
                // state.
                onTypeInstead()
                onClose()
            }
        }
    }
}

/** Back button, stepper dots, the big tier title and the close cross. */
@Composable
private fun PickerHeader(step: PickerStep, onBack: () -> Unit, onClose: () -> Unit) {
    // The layout is a back button, then the dots and title filling the middle, then the close
    // button pinned at the end.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // No back button at the top tier; the spacer after it is skipped as well, so the title
        // starts at the left edge.
        if (step != PickerStep.Class) {
            // Back tiers up one level.
            Box(
                Modifier
                    .mjTap(onClick = onBack)
                    .clayPressed(inputFill, CircleShape)
                    .size(40.dp),
                contentAlignment = Alignment.Center,
            ) { MIcon("chevL", 17.dp, muted) }
            // This gap exists only alongside the back button, so the title shifts right only when
            // there is a button before it.
            Spacer(Modifier.width(14.dp))
        }
        // weight(1f) lets the dots and title take all the width between the two round buttons.
        Column(Modifier.weight(1f)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // One dot per PickerStep entry, drawn in declaration order.
                for (dot in PickerStep.entries) {
                    // A dot is filled when its entry's ordinal is at or before the current step's,
                    // so the current tier and every tier declared before it are lit. The current
                    // step's dot is also drawn larger, at 9dp against 7dp.
                    val done = dot.ordinal <= step.ordinal
                    Box(
                        Modifier
                            .clayChip(
                                if (done) notesAccent else borderCool,
                                notesGradShade,
                                CircleShape,
                            )
                            .size(if (dot == step) 9.dp else 7.dp),
                    )
                }
            }
            Spacer(Modifier.height(7.dp))
            // The title covers every step in the when, so adding a PickerStep entry makes this
            // expression fail to compile until the new step gets a title.
            Text(
                when (step) {
                    PickerStep.Class -> "Which class?"
                    PickerStep.Subject -> "Which subject?"
                    PickerStep.Chapter -> "Which chapter?"
                },
                color = textInk,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = baloo,
            )
        }
        // Closing from the header drops the whole flow at any tier and reports no selection.
        Box(
            Modifier
                .mjTap(onClick = onClose)
                .clayPressed(inputFill, CircleShape)
                .size(40.dp),
            contentAlignment = Alignment.Center,
        ) { MIcon("cross", 16.dp, muted) }
    }
}

/** Empty-tier message that points to typing the chapter instead. */
@Composable
private fun BoxScope.OfflineNote(text: String) {
    // The BoxScope receiver is what allows align(Center), so this note can only be placed inside a
    // Box; it is used inside the body box. The width cap keeps the centred text wrapping into a
    // narrow block.
    Text(
        "$text Type the chapter instead - it works just as well.",
        color = muted,
        fontSize = 14.5.sp,
        fontFamily = inter,
        lineHeight = 21.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.align(Alignment.Center).widthIn(max = 380.dp),
    )
}

/** Maps a subject name to the icon shown on its card. */
private fun subjectIcon(name: String): String {
    // Matching is case-insensitive and by substring, and the first matching branch wins. For
    // example, "Social Science" hits the combined check and gets "hub" before the plain science
    // branch, "Computer Science" gets "spark" because science is checked before comput, and a name
    // matching nothing gets "notesDoc".
    val n = name.lowercase()
    return when {
        "math" in n -> "cards"
        "science" in n && "social" in n -> "hub"
        "science" in n -> "spark"
        "evs" in n || "environment" in n -> "mind"
        "comput" in n -> "gear"
        "histor" in n || "civic" in n || "geograph" in n -> "hub"
        else -> "notesDoc"
    }
}
