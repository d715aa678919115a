/*
 * Shared Compose pieces and text helpers for the Slides screens: the accent colours, chips and
 * buttons, a card-size slide preview, centred message, confirm and toast layers, photo intake,
 * display labels, the setup time preview, and the chips offered for polishing a deck. The larger
 * layers are built from the smaller buttons: SlidesMessageState and SlidesConfirm both use
 * SlidesPillButton, and SlideMini sizes itself through slideHeightFor. polishChips builds its
 * time-trade chip from timeTradeOptions, and the answer chosen there is later parsed by
 * tradeInstruction, so the answer texts and that parser must keep the same format.
 * rememberSlidesPhotoIntake carries the pending camera file path in saved state from the camera
 * launch to its result callback.
 */
package com.gardetia.munja.ui.slides

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.slides.DeckSource
import com.gardetia.munja.core.slides.DeckSummary
import com.gardetia.munja.core.slides.LessonShape
import com.gardetia.munja.core.slides.Slide
import com.gardetia.munja.core.slides.SlideAct
import com.gardetia.munja.core.slides.SlideBlockType
import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.core.slides.SlideLanguage
import com.gardetia.munja.core.slides.SlidesLimits
import com.gardetia.munja.core.slides.layout.SlideContext
import com.gardetia.munja.ui.branding.MunjaMascotDisc
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjEaseOutBack
import com.gardetia.munja.ui.common.mjSquish
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.notes.PhotoIntake
import com.gardetia.munja.ui.notes.captureUri
import com.gardetia.munja.ui.notes.dayLabel
import com.gardetia.munja.ui.notes.newPhotoFile
import com.gardetia.munja.ui.notes.swallowTaps
import com.gardetia.munja.ui.slides.render.SlideCanvas
import com.gardetia.munja.ui.slides.render.SlidePalette
import com.gardetia.munja.ui.slides.render.SlideSurface
import com.gardetia.munja.ui.theme.alert
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.chipLavender
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.clayGradient
import com.gardetia.munja.ui.theme.clayPressed
import com.gardetia.munja.ui.theme.clayShade
import com.gardetia.munja.ui.theme.inputFill
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.labelMuted
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.poppins
import com.gardetia.munja.ui.theme.surfaceWhite
import com.gardetia.munja.ui.theme.textInk
import kotlinx.coroutines.delay

/**
 * Slides palette: the accent and a light tint, a darker ink for text on light surfaces, and a
 * deeper shade that only the CTA gradient uses.
 */
val slidesAccent: Color = Color(0xFFF08C00)
val slidesTint: Color = Color(0xFFFFF0DC)
val slidesInk: Color = Color(0xFFB36200)
val slidesGradShade: Color = Color(0xFF7A4200)

/** Seconds one time trade moves: the two extra minutes. */
const val TRADE_SECONDS = 120

/**
 * Wraps the render palette's per-act value in a Compose Color, so UI chrome and rendered slides
 * use the same act colours; actTint below does the same for the tint.
 */
fun actInk(act: SlideAct): Color = Color(SlidePalette.actInk(act))

fun actTint(act: SlideAct): Color = Color(SlidePalette.actTint(act))

/** The Slides call-to-action surface: an accent-to-ink clay gradient. */
fun Modifier.claySlidesCta(
    shape: Shape = CircleShape,
    elevation: Dp = 14.dp,
): Modifier = clayGradient(slidesAccent, slidesInk, slidesAccent, slidesGradShade, shape, elevation, 0.55f)

/**
 * Shared 9 dp gap for rows and columns of Slides chips.
 */
val slidesChipGap: Arrangement.HorizontalOrVertical = Arrangement.spacedBy(9.dp)

/** Setup field label. */
@Composable
fun SlidesFieldLabel(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, color = labelMuted, fontSize = 13.5.sp, fontFamily = inter, fontWeight = FontWeight.SemiBold)
}

/**
 * A selectable chip - sunk while off, raised with an accent when on.
 */
@Composable
fun SlidesChoiceChip(label: String, on: Boolean, onClick: () -> Unit) {
    // The on state gets a raised white clay chip with an accent glow and ink text; the off state
    // is sunk into the input fill with muted text, so on and off differ in depth as well as
    // colour.
    val shape = CircleShape
    Text(
        label,
        modifier = Modifier
            .mjTap(onClick = onClick)
            .then(
                if (on) Modifier.clayChip(surfaceWhite, slidesAccent, shape, 7.dp, slidesAccent, 0.34f)
                else Modifier.clayPressed(inputFill, shape),
            )
            .padding(horizontal = 16.dp, vertical = 10.dp),
        color = if (on) slidesInk else labelMuted,
        fontSize = 13.5.sp,
        fontFamily = inter,
        fontWeight = FontWeight.SemiBold,
    )
}

/** A quiet raised pill. */
@Composable
fun SlidesQuietChip(label: String, onClick: () -> Unit) {
    val shape = CircleShape
    Text(
        label,
        modifier = Modifier
            .mjTap(onClick = onClick)
            .clayChip(surfaceWhite, clayShade, shape)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = labelMuted,
        fontSize = 12.5.sp,
        fontFamily = inter,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** Text-only ink button for secondary actions. */
@Composable
fun SlidesGhostText(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Text(
        label,
        modifier = modifier
            .mjTap(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 4.dp),
        color = slidesInk,
        fontSize = 13.sp,
        fontFamily = inter,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * A plan card. When selected, a tap runs [onClick] on the gradient CTA;
 * otherwise a tap runs [onRefused] on a lavender chip.
 */
@Composable
fun SlidesPlanCta(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onRefused: () -> Unit = {},
    onClick: () -> Unit,
) {
    Row(
        modifier
            .fillMaxWidth()
            // The gesture follows the state.
            .then(
                if (selected) Modifier.mjSquish(onClick = onClick)
                else Modifier.mjTap(onClick = onRefused)
            )
            .then(
                if (selected) Modifier.claySlidesCta(RoundedCornerShape(34.dp), 16.dp)
                else Modifier.clayChip(chipLavender, clayShade, RoundedCornerShape(34.dp))
            )
            // One fixed height for both states.
            .height(68.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // White reads on the orange gradient, and muted ink on the lavender chip; the icon and the
        // label share this colour.
        val ink = if (selected) Color.White else muted
        MIcon("spark", 21.dp, ink)
        Spacer(Modifier.width(11.dp))
        Text(label, color = ink, fontSize = 21.sp, fontFamily = baloo, fontWeight = FontWeight.Bold)
    }
}

/** A gradient pill CTA with an optional icon. */
@Composable
fun SlidesPillButton(
    label: String,
    modifier: Modifier = Modifier,
    icon: String? = null,
    onClick: () -> Unit,
) {
    Row(
        modifier
            .mjSquish(onClick = onClick)
            .claySlidesCta(CircleShape, 12.dp)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spacer is added only with the icon, so a label on its own stays flush with the start
        // padding.
        if (icon != null) {
            MIcon(icon, 17.dp, Color.White)
            Spacer(Modifier.width(9.dp))
        }
        Text(label, color = Color.White, fontSize = 16.sp, fontFamily = baloo, fontWeight = FontWeight.Bold)
    }
}

/** A tappable menu row: icon and label. */
@Composable
fun SlidesMenuRow(icon: String, label: String, onClick: () -> Unit, color: Color = textInk) {
    Row(
        Modifier
            .fillMaxWidth()
            .mjTap(onClick = onClick)
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MIcon(icon, 18.dp, color)
        Spacer(Modifier.width(13.dp))
        Text(label, color = color, fontSize = 14.5.sp, fontFamily = inter, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * A slide at card size. A slide with no block shows a holding card with its title.
 */
@Composable
fun SlideMini(
    slide: Slide?,
    title: String,
    width: Dp,
    canvas: SlideCanvas,
    modifier: Modifier = Modifier,
    context: SlideContext = SlideContext(),
    elevation: Dp = 9.dp,
    radius: Dp = 10.dp,
) {
    // The box takes its height from the width at 16:9, so callers pass only a width; a 160 dp card
    // is 90 dp tall.
    Box(modifier.size(width, slideHeightFor(width)), contentAlignment = Alignment.TopStart) {
        // The clay shadow base sits under the slide.
        Box(
            Modifier
                .matchParentSize()
                .clayCard(RoundedCornerShape(radius), elevation = elevation),
        )
        // A null slide and a slide with no block both fall through to the holding card. The clip
        // radius is 1 dp smaller than the shadow card's, which keeps the slide's corners inside
        // the card's edge.
        if (slide?.block != null) {
            SlideSurface(
                slide,
                Modifier
                    .matchParentSize()
                    .clip(RoundedCornerShape(radius - 1.dp)),
                context = context,
                canvas = canvas,
            )
        } else {
            GhostCard(title, radius)
        }
    }
}

/** The holding card - a tint tick and the title. */
@Composable
private fun BoxScope.GhostCard(title: String, radius: Dp) {
    // GhostCard is a BoxScope extension so it can fill the SlideMini box with matchParentSize.
    Column(
        Modifier
            .matchParentSize()
            .clip(RoundedCornerShape(radius - 1.dp))
            .background(surfaceWhite)
            .padding(9.dp),
    ) {
        Box(
            Modifier
                .width(34.dp)
                .height(6.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(slidesTint),
        )
        Spacer(Modifier.height(8.dp))
        Text(
            title,
            color = slidesInk,
            fontSize = 9.sp,
            lineHeight = 12.sp,
            fontFamily = poppins,
            fontWeight = FontWeight.SemiBold,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A centred message with one action and an optional secondary one. */
@Composable
fun BoxScope.SlidesMessageState(
    title: String,
    message: String,
    primaryLabel: String,
    onPrimary: () -> Unit,
    secondaryLabel: String? = null,
    onSecondary: () -> Unit = {},
) {
    // The column is capped at 460 dp, so on a wide screen the text wraps instead of running across
    // the whole width.
    Column(
        Modifier
            .align(Alignment.Center)
            .widthIn(max = 460.dp)
            .padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MunjaMascotDisc(Modifier, 118.dp, slidesTint, slidesInk, 14.dp)
        Spacer(Modifier.height(20.dp))
        Text(title, color = textInk, fontSize = 26.sp, fontFamily = baloo, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        Text(message, color = muted, fontSize = 15.sp, lineHeight = 22.sp, fontFamily = inter, textAlign = TextAlign.Center)
        Spacer(Modifier.height(22.dp))
        SlidesPillButton(primaryLabel, onClick = onPrimary)
        if (secondaryLabel != null) {
            Spacer(Modifier.height(12.dp))
            SlidesGhostText(secondaryLabel, onClick = onSecondary)
        }
    }
}

/**
 * A confirm layer. Taps on the card are consumed so a tap inside never reads
 * as a scrim tap-off; a scrim tap keeps.
 */
@Composable
fun SlidesConfirm(
    title: String,
    body: String,
    keepLabel: String,
    dangerLabel: String,
    onKeep: () -> Unit,
    onDanger: () -> Unit,
    dangerColor: Color = alert,
) {
    // The scrim fills the screen and calls onKeep on a tap. Because of this, closing the layer
    // never runs the danger action, which needs its own tap.
    Box(Modifier.fillMaxSize().background(textInk.copy(alpha = 0.28f)).mjTap(onClick = onKeep), contentAlignment = Alignment.Center) {
        Column(
            Modifier.swallowTaps()
                .padding(24.dp)
                .widthIn(max = 420.dp)
                .clayCard(RoundedCornerShape(26.dp), elevation = 24.dp)
                .padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            MunjaMascotDisc(Modifier, 88.dp, slidesTint, slidesInk, 12.dp)
            Spacer(Modifier.height(16.dp))
            Text(title, color = textInk, fontSize = 21.sp, fontFamily = baloo, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(7.dp))
            Text(body, color = muted, fontSize = 13.5.sp, lineHeight = 19.sp, fontFamily = inter, textAlign = TextAlign.Center)
            Spacer(Modifier.height(20.dp))
            SlidesPillButton(keepLabel, onClick = onKeep)
            Spacer(Modifier.height(12.dp))
            // The danger action is plain coloured text, not a pill, so keeping is the raised,
            // obvious choice.
            Text(
                dangerLabel,
                modifier = Modifier
                    .mjTap(onClick = onDanger)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = dangerColor,
                fontSize = 14.sp,
                fontFamily = inter,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * A short notice that rises in, rests, fades out and then calls [onDone].
 * A new [id] restarts it.
 */
@Composable
fun BoxScope.SlidesToast(id: Int, text: String, onDone: () -> Unit) {
    // The Animatable is keyed on id, so a new id starts again from 0. The LaunchedEffect with the
    // same key cancels the running timeline, which means a replaced toast never calls onDone. One
    // run takes about 2.96 s: 240 ms in, 2,520 ms resting and 200 ms out.
    val enter = remember(id) { Animatable(0f) }
    LaunchedEffect(id) {
        enter.animateTo(1f, tween(240, easing = mjEaseOutBack))
        delay(2_520)
        enter.animateTo(0f, tween(200, easing = LinearEasing))
        onDone()
    }
    Row(
        Modifier
            .align(Alignment.BottomStart)
            .padding(start = 24.dp, end = 24.dp, bottom = 24.dp)
            .graphicsLayer {
                // The ease-out-back curve overshoots past 1, so the value is clamped before it
                // sets the alpha and the offset. At 0.5 the toast is half opaque and 9 dp below
                // its resting place; at 0 it is hidden 18 dp low.
                alpha = enter.value.coerceIn(0f, 1f)
                translationY = (1f - enter.value.coerceIn(0f, 1f)) * 18.dp.toPx()
            }
            .clayCard(RoundedCornerShape(22.dp), elevation = 16.dp)
            .padding(horizontal = 18.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MIcon("check", 17.dp, slidesInk)
        Spacer(Modifier.width(10.dp))
        Text(text, color = textInk, fontSize = 14.sp, fontFamily = inter, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Camera and gallery launchers for Slides photos. The pending camera file
 * path is kept in saved state so the result can still find it; a launch that
 * fails shows a notice.
 */
@Composable
fun rememberSlidesPhotoIntake(vm: SlidesViewModel, onArrived: () -> Unit): PhotoIntake {
    val context = LocalContext.current
    // rememberSaveable keeps the path across activity recreation, which can happen while the
    // camera app is in front. Without it the result callback would have no file to read.
    val pendingCameraPath = rememberSaveable { mutableStateOf<String?>(null) }
    val camera = rememberLauncherForActivityResult(remember { SlidesCaptureToUri() }) { ok ->
        val path = pendingCameraPath.value
        // The path is cleared before the result is checked, so a cancelled capture can never hand
        // a stale path to a later result.
        pendingCameraPath.value = null
        if (ok && path != null) vm.intake(PhotoCapture(path), onArrived)
    }
    // The gallery picker allows at most SlidesLimits.MAX_PHOTOS images. An empty list means the
    // picker was dismissed and nothing is taken in.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(SlidesLimits.MAX_PHOTOS)) { uris ->
        if (uris.isNotEmpty()) vm.intake(GalleryPhotoImport(context, uris), onArrived)
    }
    // The PhotoIntake is rebuilt only when a launcher or the context changes, so its two lambdas
    // always call the current launchers.
    return remember(camera, gallery, context) {
        PhotoIntake(
            {
                val file = newPhotoFile(context)
                // The path is saved before the launch because the result callback reads it from
                // saved state, not from this local file.
                pendingCameraPath.value = file.absolutePath
                // runCatching catches a launch that throws, such as when no activity can handle
                // the capture. The file that was just created is then deleted so it is not left
                // behind.
                runCatching { camera.launch(captureUri(context, file)) }
                    .onFailure {
                        // No camera app: drop the pending capture and say so.
                        pendingCameraPath.value = null
                        file.delete()
                        vm.showNotice("No camera app on this tablet - try From gallery.")
                    }
            },
            {
                // The picker is limited to still images.
                runCatching { gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
                    .onFailure { vm.showNotice("Couldn't open the photo picker.") }
            },
        )
    }
}

// Labelled words.
fun languageLabel(language: SlideLanguage): String = when (language) {
    // The Marathi label is written in its own script, so each language is named as its speakers
    // read it. Like the other label helpers here, this when must list every enum value.
    SlideLanguage.English -> "English"
    SlideLanguage.Marathi -> "मराठी"
}

fun shapeLabel(shape: LessonShape): String = when (shape) {
    LessonShape.Balanced -> "Balanced"
    LessonShape.MorePractice -> "More practice"
    LessonShape.MoreExplaining -> "More explaining"
}

fun sourceLabel(source: DeckSource): String = when (source) {
    DeckSource.Curriculum -> "Curriculum"
    DeckSource.MyNotes -> "From my notes"
    DeckSource.Topic -> "Type a topic"
    DeckSource.Photos -> "Photos"
}

/**
 * These return icon names passed to MIcon, so each must be a name MIcon knows.
 */
fun sourceIcon(source: DeckSource): String = when (source) {
    DeckSource.Curriculum -> "notesDoc"
    DeckSource.MyNotes -> "pages"
    DeckSource.Topic -> "edit"
    DeckSource.Photos -> "camera"
}

fun blockGlyph(block: SlideBlockType): String = when (block) {
    SlideBlockType.TitleCard -> "spark"
    SlideBlockType.BigIdea -> "mind"
    SlideBlockType.AskTheClass -> "comment"
    SlideBlockType.LabelledFigure -> "hub"
    SlideBlockType.WordEquation -> "flip"
    SlideBlockType.BoardMoment -> "edit"
    SlideBlockType.ActivityCard -> "cards"
    SlideBlockType.WorkOut -> "notesDoc"
    SlideBlockType.CompareTwo -> "pages"
    SlideBlockType.RecapTicks -> "check"
}

/**
 * The minutes suffix follows the deck's language, not the app's.
 */
fun minutesLabel(minutes: Int, language: SlideLanguage): String = when (language) {
    SlideLanguage.Marathi -> "$minutes मिनिटे"
    SlideLanguage.English -> "$minutes min"
}

/**
 * listOfNotNull drops a null subject, and the card count is singular only at exactly 1. For
 * example: "Class 7 · Science · 40 min · 12 cards · English".
 */
fun deckMeta(deck: SlideDeck): String = listOfNotNull(
    "Class ${deck.grade}",
    deck.subject,
    "${deck.durationMinutes} min",
    "${deck.livingSlides.size} card${if (deck.livingSlides.size == 1) "" else "s"}",
    languageLabel(deck.language),
).joinToString(" · ")

/**
 * The date part is dayLabel of the last update relative to now, so callers pass the current time
 * in milliseconds.
 */
fun libraryMeta(summary: DeckSummary, now: Long): String =
    "Class ${summary.grade} · ${summary.durationMinutes} min · ${summary.slideCount} cards · ${dayLabel(summary.updatedAtMillis, now)}"

/** Planned and spare minutes for the deck, with a tick when it fits the period. */
fun stripReadout(deck: SlideDeck): String {
    // A deck planned at 36 of 40 minutes that fits reads "36 min planned · 4 min spare ✓".
    val check = if (deck.fitsThePeriod) " ✓" else ""
    return "${deck.plannedMinutes} min planned · ${deck.spareMinutes} min spare$check"
}

/**
 * Relative weights of each act in the setup preview; the spare time is a
 * segment of its own.
 */
val PREVIEW_ACT_WEIGHTS = listOf(
    SlideAct.Hook to 6,
    SlideAct.Teach to 12,
    SlideAct.Try to 9,
    SlideAct.Check to 7,
    SlideAct.Wrap to 4,
)

/**
 * Splits the period into five act segments by weight plus a final spare segment whose act is null.
 * The act segments use the period left after the spare.
 */
fun shapePreviewSegments(durationMinutes: Int): List<PreviewSegment> {
    val preview = SlidesLimits.shapePreview(durationMinutes)
    val periodSeconds = SlidesLimits.clampDuration(durationMinutes) * 60
    // The spare is clamped to the period, so the seconds left for the acts are never negative.
    val spareSeconds = preview.spareSeconds.coerceIn(0, periodSeconds)
    val actSeconds = periodSeconds - spareSeconds
    // The weights total 38.
    val totalWeight = PREVIEW_ACT_WEIGHTS.sumOf { it.second }
    // Segments must total the period: the last act absorbs the rounding.
    var left = actSeconds
    // With a 40-minute period and 180 s spare, the acts get 2,220 s: Hook 350, Teach 701, Try 525
    // and Check 408 (each rounded down). Wrap takes the remaining 236 s instead of 233. The
    // product is taken as a Long so the multiply cannot overflow Int before the division.
    val acts = PREVIEW_ACT_WEIGHTS.mapIndexed { index, (act, weight) ->
        val seconds = if (index == PREVIEW_ACT_WEIGHTS.lastIndex) left
        else (actSeconds.toLong() * weight / totalWeight).toInt().also { left -= it }
        PreviewSegment(act, seconds.coerceAtLeast(0))
    }
    // The spare segment always comes last, after the five acts.
    return acts + PreviewSegment(null, spareSeconds)
}

fun shapePreviewCaption(durationMinutes: Int): String {
    val preview = SlidesLimits.shapePreview(durationMinutes)
    val minutes = preview.spareMinutes
    // "minute" is singular only for exactly 1 spare minute.
    return "Five parts · about ${preview.slides} slides · $minutes minute${if (minutes == 1) "" else "s"} spare."
}

// ---- time trades -----------------------------------------------------------

/**
 * Up to three answers for where two extra minutes come from: set aside the
 * last optional card, take from a card long enough to give, or make the
 * period longer.
 */
fun timeTradeOptions(deck: SlideDeck, growing: Slide): List<String> {
    // Cards are matched by index, so the card that is growing is never its own donor.
    val donors = deck.livingSlides.filter { it.index != growing.index }
    // Only an optional card can be set aside.
    val optional = donors.lastOrNull { it.optional }
    // A taker must keep at least one minute after giving away two, so it needs 180 s or more: a
    // 180 s card qualifies and a 170 s card does not. The card already offered for setting aside
    // is left out so it isn't offered twice.
    val takers = donors.filter { it.index != optional?.index }.filter { it.seconds - 60 >= TRADE_SECONDS }
    // Prefer the recap, else the longest card.
    val taker = takers.lastOrNull { it.blockType == SlideBlockType.RecapTicks }
        ?: takers.maxByOrNull { it.seconds }
    // Null options drop out, and the longer-period answer is always present, so the list has one
    // to three entries. The set-aside text uses a 1-based card number, which tradeInstruction
    // reads back.
    return listOfNotNull(
        optional?.let { "Set aside card ${it.index + 1} · frees ${it.minutes} min" },
        taker?.let { "${cardWord(it)} · ${it.minutes} min" },
        "Make the period ${longerThan(deck.durationMinutes)}",
    )
}

/** The next duration option above the snapped one, else five more minutes up to 120. */
private fun longerThan(durationMinutes: Int): Int {
    // The duration is snapped first. The answer is the first DURATION_OPTIONS entry above the
    // snapped value; if there is none, it is the snapped value plus DURATION_STEP, capped at
    // MAX_DURATION.
    val snapped = SlidesLimits.snapDuration(durationMinutes)
    return SlidesLimits.DURATION_OPTIONS.firstOrNull { it > snapped } ?: (snapped + SlidesLimits.DURATION_STEP).coerceAtMost(SlidesLimits.MAX_DURATION)
}

/**
 * These phrases start the taker answer. tradeInstruction lowercases them, so "The recap · 3 min"
 * becomes "take them from the recap".
 */
fun cardWord(slide: Slide): String = when (slide.blockType) {
    SlideBlockType.TitleCard -> "The title card"
    SlideBlockType.BigIdea -> "The big idea"
    SlideBlockType.AskTheClass -> "The question"
    SlideBlockType.LabelledFigure -> "The diagram"
    SlideBlockType.WordEquation -> "The word equation"
    SlideBlockType.BoardMoment -> "The board copy"
    SlideBlockType.ActivityCard -> "The activity"
    SlideBlockType.WorkOut -> "The practice card"
    SlideBlockType.CompareTwo -> "The comparison"
    SlideBlockType.RecapTicks -> "The recap"
}

/**
 * Turns a chosen trade answer into an instruction. A set-aside answer names
 * its card; any other answer is quoted up to its first " · ".
 */
fun tradeInstruction(growing: Slide, answer: String): String {
    // Card numbers shown to the teacher are 1-based, so index 2 is "card 3".
    val growingName = "card ${growing.index + 1}"
    // The regex is anchored at the start of the trimmed answer and captures the number that
    // timeTradeOptions wrote. Any other answer gives null and takes the else branch.
    val freeingCard = Regex("^Set aside card (\\d+)").find(answer.trim())?.groupValues?.get(1)
    return if (freeingCard != null) {
        "Give $growingName 2 more minutes and set aside card $freeingCard to pay for it. Say what you took."
    } else {
        "Give $growingName 2 more minutes and take them from ${answer.substringBefore(" · ").lowercase()}. Say what you took."
    }
}

// ---- polish ----------------------------------------------------------------

/**
 * The chips for the current selection: whole-period chips when no card is
 * selected, else a time trade plus the chips for the card's block. None
 * without a deck.
 */
internal fun polishChips(deck: SlideDeck?, selected: Slide?): List<PolishChip> = when {
    // A missing deck gives no chips even when a card is selected, because this case is checked
    // first.
    deck == null -> emptyList()
    // listOfNotNull drops the fit chip when it is not offered. It also drops the Marathi chip,
    // which takeIf turns to null once the deck is already in Marathi.
    selected == null -> listOfNotNull(
        // Only offered when fitting would shorten the period.
        if (PolishAsks.fitTarget(deck.durationMinutes) < deck.durationMinutes) {
            PolishChip(PolishAsks.fitLabel(deck.durationMinutes), PolishAsks.fitInstruction(deck.durationMinutes))
        } else {
            null
        },
        PolishChip("More questions to the class", "Add more moments where the class is asked something out loud."),
        PolishChip("More practice", "Give the period more practice and less explaining."),
        PolishChip(
            "मराठी version",
            "Rewrite the whole period in Marathi, in Devanagari, keeping English technical terms in brackets.",
        ).takeIf { deck.language == SlideLanguage.English },
    )
    else -> listOf(
        PolishChip(
            "Give it 2 more minutes",
            "Give card ${selected.index + 1} 2 more minutes and say where they came from.",
            "Where should the 2 minutes come from?",
            timeTradeOptions(deck, selected),
        ) { answer -> tradeInstruction(selected, answer) },
    ) + blockChips(selected)
}

/**
 * Every block instruction ends with "(on card N)", 1-based, so the request names the card it
 * applies to. The when must cover every block type, so adding a block type means adding its chips
 * here.
 */
private fun blockChips(slide: Slide): List<PolishChip> {
    val card = "card ${slide.index + 1}"
    fun chip(label: String, instruction: String) = PolishChip(label, "$instruction (on $card)")
    return when (slide.blockType) {
        SlideBlockType.TitleCard -> listOf(
            chip("Shorter title", "Make the title shorter"),
            chip("Add a question", "Put the lesson's question under the title"),
        )
        SlideBlockType.BigIdea -> listOf(
            chip("Simpler words", "Say it in simpler words"),
            chip("Name the exam word", "Add the exam term as the tag"),
        )
        SlideBlockType.AskTheClass -> listOf(
            chip("A harder question", "Ask something that needs more thinking"),
            chip("Simpler words", "Say it in simpler words"),
        )
        SlideBlockType.LabelledFigure -> listOf(
            chip("Fewer labels", "Keep only the labels that matter most"),
            chip("Add a caption", "Add one line under the figure saying what to look at"),
            chip("Simpler words", "Say it in simpler words"),
        )
        SlideBlockType.WordEquation -> listOf(
            chip("Show the condition", "Put what the reaction needs above the arrow"),
            chip("Simpler words", "Say it in simpler words"),
        )
        SlideBlockType.BoardMoment -> listOf(
            chip("Shorter to copy", "Shorten what the class has to write down"),
            chip("Simpler words", "Say it in simpler words"),
        )
        SlideBlockType.ActivityCard -> listOf(
            chip("Fewer steps", "Make the activity fewer steps"),
            chip("No materials needed", "Change it so it needs nothing but a notebook"),
            chip("Simpler words", "Say it in simpler words"),
        )
        SlideBlockType.WorkOut -> listOf(
            chip("One more question", "Add one more question with its answer"),
            chip("Easier questions", "Make the questions easier"),
        )
        SlideBlockType.CompareTwo -> listOf(
            chip("Fewer lines", "Keep one line on each side"),
            chip("Simpler words", "Say it in simpler words"),
        )
        SlideBlockType.RecapTicks -> listOf(
            chip("Fewer ticks", "Keep only the three that matter"),
            chip("Set homework", "Add homework the class can do tonight"),
        )
    }
}

/** 16:9 slide geometry, derivable from either axis. */
fun slideHeightFor(width: Dp): Dp = width * (9f / 16f)

/**
 * The inverse of slideHeightFor: a 90 dp height gives a 160 dp width.
 */
fun slideWidthFor(height: Dp): Dp = height * (16f / 9f)
