/*
 * Holds the presenter view's tap-zone fractions, timings, colours and sizes, an amber clay
 * modifier for the slideshow button, and PresentFlow, which switches between the live presentation
 * and the after screen. PresentFlow keeps a report state keyed on the deck id. PresentScreen's
 * landing callback fills it, and from then on AfterScreen is shown. Its save action turns the deck
 * and report into per-slide seconds for onSaveTimings.
 */
package com.gardetia.munja.ui.slides.present

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.ui.theme.clayGradient

// Tap zones and chrome / peek / strip timings for the presenter view.
private const val BACK_ZONE = 1f / 3f
/**
 * With the CENTRE_Y pair this bounds a centre box as fractions of the screen: 0.61 - 0.39 = 0.22
 * of the width by 0.7 - 0.3 = 0.4 of the height.
 */
private const val CENTRE_X_FROM = 0.39f
private const val CENTRE_X_TO = 0.61f
private const val CENTRE_Y_FROM = 0.3f
private const val CENTRE_Y_TO = 0.7f
private const val CHROME_AWAKE_MS = 2600L
private const val CHROME_RESTING = 0.16f
/**
 * The peek show window is ten times this hold: 6000 / 600.
 */
private const val PEEK_HOLD_MS = 600L
private const val PEEK_SHOW_MS = 6000L
private const val STRIP_AUTO_HIDE_MS = 6000L

/** Amber CTA colour and the ink drawn on it. */
val SlidesAmber = Color(0xFFF08C00)
/**
 * Passed as the second colour of the clay gradient in claySlidesCta.
 */
val SlidesAmberInk = Color(0xFFB36200)

val SlidesAmberTint = Color(0xFFFFF0DC)
/**
 * Passed to the clay gradient after a second SlidesAmber.
 */
val SlidesAmberShade = Color(0xFF8A4A00)

private val FilmstripWidth = 118.dp

val PresentBand = Color(0xFFF5EFE3)
val PresentBandInk = Color(0xFF9A9384)
val PresentRule = Color(0xFFE4DCCB)
val PresentMark = Color(0xFFE07C00)
val PresentPaper = Color(0xFFFFFDF7)
val PresentInk = Color(0xFF241F1A)
val PresentQuiet = Color(0xFF6B6560)
/**
 * Uses the same base colour as PresentInk, at 45% alpha.
 */
val PresentScrim = Color(0xFF241F1A).copy(alpha = 0.45f)

private val BandHeight = 40.dp
private val HairlineHeight = 4.dp

/** Amber clay gradient used for the slideshow call-to-action. */
fun Modifier.claySlidesCta(
    shape: Shape = CircleShape,
    elevation: Dp = 14.dp,
): Modifier = clayGradient(
    SlidesAmber,
    SlidesAmberInk,
    SlidesAmber,
    SlidesAmberShade,
    shape,
    elevation,
    0.55f,
)

/** Presents the deck; once it reports having landed, shows [AfterScreen], which offers to
 * save the slide timings and closes via [onClose]. */
@Composable
fun PresentFlow(
    deck: SlideDeck,
    teacherId: String,
    onClose: () -> Unit,
    startSlide: Int? = null,
    resume: PresentResume? = null,
    prefs: PresentPrefs = rememberPresentPrefs(teacherId),
    onSlideChanged: (nextIndex: Int, advanced: Boolean) -> Unit = { _, _ -> },
    onSaveTimings: suspend (secondsBySlide: List<Int>) -> Boolean = { false },
) {
    // Set once the presentation has landed; starts over when a different deck is shown.
    val report = remember(deck.id) { mutableStateOf<AfterReport?>(null) }
    // let returns Unit, which is non-null, so PresentScreen is composed only while no report is
    // set.
    report.value?.let { result ->
        AfterScreen(
            result,
            { onSaveTimings(AfterTheBell.timings(deck, result)) },
            onClose,
        )
    } ?: PresentScreen(
        deck,
        { report.value = it },
        prefs,
        startSlide,
        resume,
        onSlideChanged,
    )
}
