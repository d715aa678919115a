/*
 * Shared building blocks for the notes screens: themed chips, labels, the generate button, page
 * covers, a centred message state, a confirmation overlay and a self-dismissing toast, plus plain
 * helpers that turn notes data into display strings. The composables take their colours, fonts and
 * clay surfaces from the theme and route taps through mjTap or mjSquish, so callers only pass
 * labels and callbacks. The string helpers are pure functions. peekChips and diagramSubjects read
 * page blocks to suggest edits and diagram subjects, the label functions map enum values to fixed
 * text, and dayLabel turns a timestamp into a relative day. coverHeightFor and pageWidthFor use
 * reciprocal factors, so converting a width to a height and back returns the same size.
 */
package com.gardetia.munja.ui.notes

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gardetia.munja.core.notes.NoteBlock
import com.gardetia.munja.core.notes.NoteLanguage
import com.gardetia.munja.core.notes.NotePage
import com.gardetia.munja.core.notes.NoteSource
import com.gardetia.munja.core.notes.NoteStyle
import com.gardetia.munja.core.notes.SavedNoteSet
import com.gardetia.munja.ui.branding.MunjaMascotDisc
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjEaseOutBack
import com.gardetia.munja.ui.common.mjSquish
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.notes.render.NotePageCanvas
import com.gardetia.munja.ui.notes.render.NotePageRenderer
import com.gardetia.munja.ui.theme.alert
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.chipLavender
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.clayNotesCta
import com.gardetia.munja.ui.theme.clayPressed
import com.gardetia.munja.ui.theme.clayShade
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

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

import kotlin.math.abs
import kotlinx.coroutines.delay

/**
 * Formats older dates as the day followed by the abbreviated month, e.g. "3 Mar". No locale is
 * given, so month names follow the JVM default locale.
 */
private val DateFormat = DateTimeFormatter.ofPattern("d MMM")

/**
 * One shared 9dp spacing, so chip rows arranged with it all have the same gap.
 */
val NotesChipGap = Arrangement.spacedBy(9.dp)

const val LADDER_CHIPS: Int = 4

/** Consumes taps so they don't fall through to what lies behind. */
fun Modifier.swallowTaps(): Modifier =
    composed { pointerInput(Unit) { detectTapGestures { } } }

/** A short scale pulse, replayed whenever [key] changes. */
fun Modifier.notesPulse(key: Int): Modifier = composed {
    // Remembered without a key, so the same Animatable survives key changes. Each new key restarts
    // it with snapTo rather than creating a fresh one.
    val pulse = remember { Animatable(0f) }
    LaunchedEffect(key) {
        // Key 0 means no pulse, so a first composition with 0 stays at rest. Any other new key
        // jumps the pulse to 1 and animates it back to 0 with the default spring.
        if (key != 0) {
            pulse.snapTo(1f)
            pulse.animateTo(0f)
        }
    }
    graphicsLayer {
        // Maps pulse 0..1 onto a scale of 1.0..1.05, e.g. 0.5 gives 1.025. The clamp stops a
        // spring undershoot below zero from shrinking the element under its normal size.
        scaleX = pulse.value.coerceIn(0f, 1f) * 0.05f + 1f
        // scaleY copies scaleX so the pulse grows evenly in both directions.
        scaleY = scaleX
    }
}

@Composable
fun NotesFieldLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier,
        color = labelMuted,
        fontSize = 13.5.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = inter,
    )
}

@Composable
fun NotesChoiceChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // A selected chip gets a raised white clay surface in the accent colour with ink text. An
    // unselected one looks pressed into the input fill with muted text, so selection reads from
    // both surface and colour.
    Text(
        text = label,
        modifier = Modifier
            .mjTap(onClick = onClick)
            .then(
                if (selected) Modifier.clayChip(surfaceWhite, notesAccent, CircleShape, 7.dp, notesAccent, 0.34f)
                else Modifier.clayPressed(inputFill, CircleShape)
            )
            .padding(horizontal = 16.dp, vertical = 10.dp),
        color = if (selected) notesInk else labelMuted,
        fontSize = 13.5.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = inter,
    )
}

@Composable
fun NotesQuietChip(label: String, onClick: () -> Unit) {
    // Limited to a single line with an ellipsis, so a long label cannot wrap and stretch the
    // pill-shaped chip.
    Text(
        text = label,
        modifier = Modifier
            .mjTap(onClick = onClick)
            .clayChip(surfaceWhite, clayShade, CircleShape)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = labelMuted,
        fontSize = 12.5.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = inter,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

@Composable
fun NotesGhostText(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Text(
        text = label,
        modifier = modifier
            .mjTap(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 4.dp),
        color = notesInk,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = inter,
    )
}

/** The main generate button; while disabled it only reports taps through [onDisabledClick]. */
@Composable
fun NotesGenerateCta(
    label: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onDisabledClick: () -> Unit = {},
    onClick: () -> Unit,
) {
    // Both the tap modifier and the surface depend on enabled. When enabled, mjSquish calls
    // onClick on the CTA clay. When disabled, a plain mjTap calls onDisabledClick on a lavender
    // chip, so onClick cannot fire while disabled. The height is applied last and fixes the whole
    // button at 68dp.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (enabled) Modifier.mjSquish(onClick = onClick)
                else Modifier.mjTap(onClick = onDisabledClick)
            )
            .then(
                if (enabled) Modifier.clayNotesCta(RoundedCornerShape(34.dp), 16.dp)
                else Modifier.clayChip(chipLavender, clayShade, RoundedCornerShape(34.dp))
            )
            .height(68.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon and label share one colour, white when enabled and muted when disabled, so the two
        // parts always match the button's state.
        MIcon("spark", 21.dp, if (enabled) Color.White else muted)
        Spacer(Modifier.width(11.dp))
        Text(
            text = label,
            color = if (enabled) Color.White else muted,
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = baloo,
        )
    }
}

/** A small page cover: the rendered page when there is one, otherwise a title card. */
@Composable
fun NoteMiniCover(
    page: NotePage?,
    pageCount: Int,
    title: String,
    width: Dp,
    renderer: NotePageRenderer,
    modifier: Modifier = Modifier,
    elevation: Dp = 9.dp,
) {
    // The height comes from coverHeightFor, e.g. 100dp wide gives about 141.5dp tall, so covers
    // keep page proportions at any width.
    Box(modifier.size(width, coverHeightFor(width))) {
        // The clay card is drawn first as a background layer, and the page or title card sits
        // above it.
        Box(Modifier.matchParentSize().clayCard(RoundedCornerShape(10.dp), elevation = elevation))
        if (page != null) {
            // Clipped to 9dp corners, one less than the card's 10dp, so the page's corners stay
            // inside the card's rounded outline.
            NotePageCanvas(
                page,
                pageCount,
                Modifier.matchParentSize().clip(RoundedCornerShape(9.dp)),
                renderer,
            )
        } else {
            EmptyCover(title)
        }
    }
}

/**
 * Declared on BoxScope so it can use matchParentSize and fill the cover exactly. It is shown only
 * when there is no page to render.
 */
@Composable
private fun BoxScope.EmptyCover(title: String) {
    Column(
        Modifier
            .matchParentSize()
            .clip(RoundedCornerShape(9.dp))
            .background(surfaceWhite)
            .padding(9.dp)
    ) {
        // A thin tinted bar above the title, drawn where page content would otherwise be.
        Box(
            Modifier
                .fillMaxWidth()
                .height(7.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(notesTint)
        )
        Spacer(Modifier.height(9.dp))
        // Capped at four lines with an ellipsis, so a long title stays inside the small cover.
        Text(
            text = title,
            color = notesInk,
            fontSize = 9.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = poppins,
            lineHeight = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 4,
        )
    }
}

/**
 * Centred in the parent box and capped at 460dp wide. The primary button is always shown. The
 * secondary ghost link appears only when secondaryLabel is non-null, and onSecondary defaults to a
 * no-op.
 */
@Composable
fun BoxScope.NotesMessageState(
    title: String,
    message: String,
    primaryLabel: String,
    onPrimary: () -> Unit,
    secondaryLabel: String? = null,
    onSecondary: () -> Unit = {},
) {
    Column(
        modifier = Modifier
            .align(Alignment.Center)
            .widthIn(max = 460.dp)
            .padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MunjaMascotDisc(size = 118.dp, color = notesTint, shadowColor = notesInk, elevation = 14.dp)
        Spacer(Modifier.height(20.dp))
        Text(
            text = title,
            color = textInk,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = baloo,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = message,
            color = muted,
            fontSize = 15.sp,
            fontFamily = inter,
            textAlign = TextAlign.Center,
            lineHeight = 22.sp,
        )
        Spacer(Modifier.height(22.dp))
        // The padding comes after the squish and surface modifiers, so it enlarges the pill itself
        // rather than the space around it.
        Row(
            modifier = Modifier
                .mjSquish(onClick = onPrimary)
                .clayNotesCta(RoundedCornerShape(30.dp))
                .padding(horizontal = 30.dp, vertical = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = primaryLabel,
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = baloo,
            )
        }
        if (secondaryLabel != null) {
            Spacer(Modifier.height(12.dp))
            NotesGhostText(secondaryLabel, onClick = onSecondary)
        }
    }
}

@Composable
fun NotesMenuRow(icon: String, label: String, onClick: () -> Unit, tint: Color = textInk) {
    // The tint colours both the icon and the label, so a caller can restyle a whole row with one
    // colour. mjTap comes before the vertical padding, so the 12dp above and below the text is
    // also tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .mjTap(onClick = onClick)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MIcon(icon, 18.dp, tint)
        Spacer(Modifier.width(13.dp))
        Text(
            text = label,
            color = tint,
            fontSize = 14.5.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = inter,
        )
    }
}

/** Full-screen confirmation; tapping the scrim counts as keeping. */
@Composable
fun NotesConfirm(
    title: String,
    body: String,
    keepLabel: String,
    dangerLabel: String,
    onKeep: () -> Unit,
    onDanger: () -> Unit,
    dangerColor: Color = alert,
) {
    // The scrim fills the screen at 28% ink opacity and calls onKeep when tapped, so dismissing by
    // tapping outside never triggers the danger action.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(textInk.copy(alpha = 0.28f))
            .mjTap(onClick = onKeep),
        contentAlignment = Alignment.Center,
    ) {
        // swallowTaps is applied before the outer 24dp padding. Taps on the card and on that
        // margin around it are consumed there instead of reaching the scrim and calling onKeep.
        Column(
            modifier = Modifier
                .swallowTaps()
                .padding(24.dp)
                .widthIn(max = 420.dp)
                .clayCard(RoundedCornerShape(26.dp), elevation = 24.dp)
                .padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            MunjaMascotDisc(size = 88.dp, color = notesTint, shadowColor = notesInk, elevation = 12.dp)
            Spacer(Modifier.height(16.dp))
            Text(
                text = title,
                color = textInk,
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = baloo,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(7.dp))
            Text(
                text = body,
                color = muted,
                fontSize = 13.5.sp,
                fontFamily = inter,
                textAlign = TextAlign.Center,
                lineHeight = 19.sp,
            )
            Spacer(Modifier.height(20.dp))
            // The keep action is the prominent button, and the danger action below it is plain
            // coloured text. Each one calls its own callback.
            Row(
                modifier = Modifier
                    .mjSquish(onClick = onKeep)
                    .clayNotesCta(RoundedCornerShape(28.dp))
                    .padding(horizontal = 32.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = keepLabel,
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = baloo,
                )
            }
            Spacer(Modifier.height(12.dp))
            // dangerColor defaults to alert, and a caller can pass another colour for a milder
            // action.
            Text(
                text = dangerLabel,
                modifier = Modifier
                    .mjTap(onClick = onDanger)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = dangerColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = inter,
            )
        }
    }
}

/** Slides in, stays for a moment, fades out and then calls [onDone]; a new [key] restarts it. */
@Composable
fun BoxScope.NotesToast(key: Int, text: String, onDone: () -> Unit) {
    // Keyed on key, so each new toast starts from a fresh Animatable at 0 rather than from
    // wherever the previous toast stopped.
    val enter = remember(key) { Animatable(0f) }
    // Also keyed on key, so a new key cancels the running sequence and the earlier toast's onDone
    // is not called. The full run takes 240ms to enter, holds for 2520ms and fades over 200ms,
    // about 2.96s before onDone.
    LaunchedEffect(key) {
        enter.animateTo(1f, tween(240, easing = mjEaseOutBack))
        delay(2520L)
        enter.animateTo(0f, tween(200, easing = LinearEasing))
        onDone()
    }
    Row(
        modifier = Modifier
            .align(Alignment.BottomStart)
            .padding(start = 24.dp, end = 24.dp, bottom = 24.dp)
            .graphicsLayer {
                // Clamped so an easing value outside 0..1 cannot push alpha out of range. At t=0
                // the row is invisible and 18dp below rest, at t=1 it is fully visible at rest,
                // and at t=0.5 it is half transparent and 9dp down.
                val t = enter.value.coerceIn(0f, 1f)
                alpha = t
                translationY = (1f - t) * 18.dp.toPx()
            }
            .clayCard(RoundedCornerShape(22.dp), elevation = 16.dp)
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MIcon("check", 17.dp, notesInk)
        Spacer(Modifier.width(10.dp))
        Text(
            text = text,
            color = textInk,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = inter,
        )
    }
}

/** Three edit suggestions; the last depends on whether the page already has questions. */
fun peekChips(page: NotePage?): List<String> {
    // A null page yields no blocks, so it gets "Make it shorter" as the third chip.
    val blocks = page?.blocks.orEmpty()
    val ask = if (blocks.any { it is NoteBlock.Questions }) "Add a real-life example"
    else "Make it shorter"
    // Always returns exactly three suggestions, and only the last one varies.
    return listOf("Simpler language", "Add a labelled diagram", ask)
}

/**
 * Diagram subjects read from the notes themselves, nearest pages to [around] first,
 * de-duplicated case-insensitively and capped at [limit].
 */
fun diagramSubjects(pages: List<NotePage>, around: Int, limit: Int = 4): List<String> {
    if (pages.isEmpty()) return emptyList()
    // Pages are ordered by distance from around, and sortedBy is stable, so equal distances keep
    // their list order. For example, indices 0..4 with around = 2 give the order 2, 1, 3, 0, 4.
    val ordered = pages.sortedBy { abs(it.index - around) }
    // The keys are lowercased subjects used for de-duplication, and the values keep the first
    // spelling seen. LinkedHashMap keeps insertion order, so the results stay nearest-first.
    val seen = LinkedHashMap<String, String>()
    for (page in ordered) {
        for (block in page.blocks) {
            for (candidate in subjectsIn(block)) {
                val tidy = tidySubject(candidate)
                // Empty tidy results are dropped, and a later "amplifier" is skipped once
                // "Amplifier" is stored. Once limit entries exist nothing more is added, though
                // the loops still run through every block.
                if (tidy.isNotEmpty() && tidy.lowercase() !in seen && seen.size < limit) {
                    seen[tidy.lowercase()] = tidy
                }
            }
        }
    }
    return seen.values.toList()
}

/**
 * Only labelled figures, process flows and comparison cards supply candidates, taken from their
 * label texts, node strings and card titles. Any other block type contributes nothing.
 */
private fun subjectsIn(block: NoteBlock): List<String> = when (block) {
    is NoteBlock.LabelledFigure -> block.labels.map { it.text }
    is NoteBlock.ProcessFlow -> block.nodes
    is NoteBlock.ComparisonCards -> block.cards.map { it.title }
    else -> emptyList()
}

/** "Amplifier · Speaker (Sound S..." -> "Amplifier": a short label, or "" when it doesn't fit. */
private fun tidySubject(raw: String): String {
    // Keeps the text before the first '·', then cuts that before the first '(' and trims it.
    // "Amplifier · Speaker (Sound S..." becomes "Amplifier".
    val head = raw.substringBefore('·').substringBefore('(').trim().trimEnd(*charArrayOf()).trim()
    return when {
        // A head shorter than 3 or longer than 24 characters becomes "", as does one containing a
        // question mark, and diagramSubjects then drops it.
        head.length !in 3..24 -> ""
        '?' in head -> ""
        head.split(*charArrayOf()).size > 3 -> ""
        else -> head
    }
}

fun languageLabel(language: NoteLanguage) = when (language) {
    NoteLanguage.English -> "English"
    NoteLanguage.Marathi -> ""
}

/**
 * An exhaustive when with no else branch, so a new NoteStyle value fails to compile until it is
 * given a label here.
 */
fun styleLabel(style: NoteStyle) = when (style) {
    NoteStyle.Colourful -> "Colourful"
    NoteStyle.DiagramHeavy -> "Diagram heavy"
    NoteStyle.PrintFriendly -> "Print friendly"
}

fun sourceLabel(source: NoteSource) = when (source) {
    NoteSource.Curriculum -> "Curriculum"
    NoteSource.Topic -> "Type a topic"
    NoteSource.Photos -> "Photos"
}

/**
 * Returns icon names in the form MIcon takes elsewhere in this file. Its branches match
 * sourceLabel, so each source has both a label and an icon.
 */
fun sourceIcon(source: NoteSource) = when (source) {
    NoteSource.Curriculum -> "notesDoc"
    NoteSource.Topic -> "edit"
    NoteSource.Photos -> "camera"
}

fun libraryMeta(saved: SavedNoteSet, now: Long) = "Class ${saved.grade}" +
    "${saved.pageCount} page${if (saved.pageCount == 1) "" else ""}" +
    dayLabel(saved.updatedAtMillis, now)

/** "Today" / "Yesterday" / day count within the week / "3 Mar"; "Recently" if the date can't be read. */
fun dayLabel(millis: Long, now: Long): String {
    // Non-positive timestamps, such as an unset time of 0, skip the date maths and read "Just
    // now".
    if (millis <= 0) return "Just now"
    return runCatching {
        // Both instants are converted in the device zone, so the gap counts calendar days rather
        // than 24-hour spans. For example, 23:50 yesterday and 00:10 today give a gap of 1,
        // "Yesterday".
        val zone = ZoneId.systemDefault()
        val day = Instant.ofEpochMilli(millis).atZone(zone).toLocalDate()
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        // A gap outside 0..6 falls through to the formatted date. That includes a negative gap,
        // when millis is later than now.
        when (val gap = ChronoUnit.DAYS.between(day, today)) {
            0L -> "Today"
            1L -> "Yesterday"
            in 2..6 -> "$gap"
            else -> day.format(DateFormat)
        }
    }.getOrDefault("Recently")
}

/** Height of a note page for the given width. */
fun coverHeightFor(width: Dp): Dp = width * 1.4151261f

/** Width of a note page for the given height. */
fun pageWidthFor(height: Dp): Dp = height * 0.70665085f
