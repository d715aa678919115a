/*
 * Builds the take-away sheet for a slide deck, where a teacher can save, print, present or send
 * the period. shareRows turns the deck into row specs, and SlidesShareSheet draws them and sends
 * each tap to its action. Every action closes the sheet first. Export and send work is passed to
 * onRun as a suspend lambda that returns the notice line to show, or null after a send that opened
 * the chooser. startSend builds the share intent for a saved PDF, and saveLessonPlan saves the
 * plan and returns a notice from the same set of constants.
 */
package com.gardetia.munja.ui.slides

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.ui.branding.MunjaMascotDisc
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.notes.swallowTaps
import com.gardetia.munja.ui.slides.export.HandoutExporter
import com.gardetia.munja.ui.slides.export.LessonPlanExporter
import com.gardetia.munja.ui.slides.export.SlideDocument
import com.gardetia.munja.ui.slides.export.SlidesPdfExporter
import com.gardetia.munja.ui.slides.export.printHandout
import com.gardetia.munja.ui.slides.export.printLessonPlan
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.clayPressed
import com.gardetia.munja.ui.theme.faint
import com.gardetia.munja.ui.theme.inputFill
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.surfaceWhite
import com.gardetia.munja.ui.theme.textInk
import androidx.compose.foundation.shape.CircleShape

/** Result lines shown after a sheet action. */
const val SAVED_DECK_NOTICE = "Saved. Tablet › Downloads › Munja Slides"
const val SAVED_PLAN_NOTICE = "Lesson plan saved. Tablet › Downloads › Munja Slides"
const val PRINT_FAILED_NOTICE = "No printing service on this tablet."
/**
 * The Send row shows this only after its PDF has been saved; if the save itself fails, it shows
 * SAVE_FAILED_NOTICE instead.
 */
const val SEND_FAILED_NOTICE = "Couldn't open the share options."
const val SAVE_FAILED_NOTICE = "Couldn't save the PDF just now."

/**
 * The sheet's rows.
 *
 * - A student handout needs the period's own work ([HandoutExporter.canExport]); with
 *   nothing to hand out the row explains that instead of offering a blank page.
 * - "Show on the projector" is only enabled when [projectable] is set.
 */
fun shareRows(deck: SlideDeck, projectable: Boolean = true): List<ShareRowSpec> {
    val slideCount = SlideDocument.slidesOf(deck).size
    // Makes the word plural unless there is exactly one slide, so 1 gives "1 landscape slide" and
    // 3 gives "3 landscape slides".
    val countLine = "$slideCount landscape slide" + if (slideCount == 1) "" else "s"
    // One flag sets both the handout subtitle and its enabled state, so a greyed row always shows
    // the "nothing to hand out" text.
    val canHandout = HandoutExporter.canExport(deck)
    // The list order is the order the sheet shows. PrintPlan is the one row given ticked = true.
    return listOf(
        ShareRowSpec(ShareAction.SaveDeck, "export",
            "Save the deck (PDF)", "$countLine - works on any projector"),
        ShareRowSpec(ShareAction.PrintPlan, "print",
            "Print my lesson plan (A4)", "The storyboard and what to say - one page",
            ticked = true),
        ShareRowSpec(ShareAction.PrintHandout, "notesDoc",
            "Print a student handout (A4)",
            if (canHandout) "The diagram, the equation and the recap"
            else "This period has nothing to hand out yet",
            enabled = canHandout),
        ShareRowSpec(ShareAction.Present, "eye",
            "Show on the projector", "Full-screen, no buttons",
            enabled = projectable),
        ShareRowSpec(ShareAction.Send, "share",
            "Send...", "Saves the deck first, then opens your tablet's share options"),
    )
}

/**
 * The take-away sheet for a deck. [projectable] tells whether the platform can
 * present at all, so the projector row greys out instead of failing on tap.
 */
@Composable
fun SlidesShareSheet(
    deck: SlideDeck,
    projectable: Boolean,
    onRun: (suspend () -> String?) -> Unit,
    onPresent: () -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // The PDF exporters get the application context, while printing and the share chooser are
    // started from the composition's own context.
    val appContext = context.applicationContext
    // Keyed on deck and projectable, so the rows are rebuilt only when one of them changes, not on
    // every recomposition.
    val rows = remember(deck, projectable) { shareRows(deck, projectable) }

    // A dimmed backdrop that covers the screen; a tap on it closes the sheet.
    Box(
        modifier = Modifier.fillMaxSize().background(textInk.copy(alpha = 0.28f))
            .mjTap { onClose() },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.swallowTaps().padding(24.dp).widthIn(max = 640.dp)
                .clayCard(RoundedCornerShape(28.dp), elevation = 24.dp).padding(28.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                MunjaMascotDisc(
                    size = 66.dp,
                    color = slidesTint, shadowColor = slidesInk,
                    elevation = 12.dp,
                )
                Spacer(Modifier.width(16.dp))
                Column(Modifier.weight(1f)) {
                    Text("Take this period with you.", color = textInk, fontSize = 23.sp,
                        fontWeight = FontWeight.Bold, fontFamily = baloo)
                    Spacer(Modifier.height(3.dp))
                    Text(deckMeta(deck), color = muted, fontSize = 13.sp, fontFamily = inter,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }

            Spacer(Modifier.height(20.dp))

            // The index check puts the 10dp gap only between rows, never above the first one.
            rows.forEachIndexed { i, row ->
                if (i > 0) Spacer(Modifier.height(10.dp))
                ShareRow(row) {
                    // Every branch calls onClose before its own work, so the sheet is gone before
                    // any export, print dialog or presentation starts.
                    when (row.action) {
                        ShareAction.SaveDeck -> {
                            onClose()
                            // The export runs inside onRun's suspend lambda. A non-null result
                            // from the exporter counts as saved.
                            onRun {
                                if (SlidesPdfExporter.export(appContext, deck) != null) SAVED_DECK_NOTICE
                                else SAVE_FAILED_NOTICE
                            }
                        }
                        ShareAction.PrintPlan -> {
                            onClose()
                            // printLessonPlan reports success as a Boolean. A false result is
                            // turned into the fixed failure notice through onRun.
                            if (!printLessonPlan(context, deck)) onRun { PRINT_FAILED_NOTICE }
                        }
                        ShareAction.PrintHandout -> {
                            onClose()
                            // Works the same way as the plan row, but for the student handout.
                            if (!printHandout(context, deck)) onRun { PRINT_FAILED_NOTICE }
                        }
                        ShareAction.Present -> {
                            onClose()
                            onPresent()
                        }
                        ShareAction.Send -> {
                            onClose()
                            // Send always saves a fresh PDF first and then hands its Uri to the
                            // chooser.
                            onRun {
                                val pdf = SlidesPdfExporter.export(appContext, deck)
                                // The null check comes first, so startSend is only called with a
                                // non-null Uri. A null result means the chooser opened and no
                                // notice is needed.
                                when {
                                    pdf == null -> SAVE_FAILED_NOTICE
                                    startSend(context, pdf, deck) -> null
                                    else -> SEND_FAILED_NOTICE
                                }
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(14.dp))
            Text("Saved files go to Tablet › Downloads › Munja Slides.", color = faint,
                fontSize = 12.sp, fontFamily = inter)
            Spacer(Modifier.height(10.dp))
            // Dismisses the sheet without doing anything, the same as tapping the backdrop.
            SlidesGhostText("Not now", Modifier.align(Alignment.End), onClose)
        }
    }
}

@Composable
private fun ShareRow(row: ShareRowSpec, onClick: () -> Unit) {
    // A disabled row is still drawn, with a faint icon and a muted title, but mjTap is given
    // enabled = false for it.
    Row(
        modifier = Modifier.fillMaxWidth()
            .mjTap(enabled = row.enabled) { onClick() }
            .clayPressed(inputFill, RoundedCornerShape(20.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.clayChip(slidesTint, slidesInk, RoundedCornerShape(14.dp)).size(44.dp),
            contentAlignment = Alignment.Center,
        ) {
            MIcon(kind = row.icon, size = 20.dp, color = if (row.enabled) slidesInk else faint)
        }
        Spacer(Modifier.width(15.dp))
        Column(Modifier.weight(1f)) {
            Text(row.title, color = if (row.enabled) textInk else muted, fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold, fontFamily = inter)
            Spacer(Modifier.height(2.dp))
            Text(row.subtitle, color = faint, fontSize = 12.5.sp, fontFamily = inter,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The tick chip sits before the chevron and adds its own 10dp gap, so ticked rows line up
        // with the others only up to the chevron.
        if (row.ticked) {
            Box(
                modifier = Modifier.clayChip(slidesAccent, slidesGradShade, CircleShape).size(24.dp),
                contentAlignment = Alignment.Center,
            ) { MIcon(kind = "check", size = 13.dp, color = surfaceWhite) }
            Spacer(Modifier.width(10.dp))
        }
        MIcon(kind = "chevR", size = 15.dp, color = faint)
    }
}

/** Hand the PDF to another app. Surfaces any failure as data instead of a crash. */
private fun startSend(context: Context, uri: Uri, deck: SlideDeck): Boolean {
    // runCatching turns any exception from building or starting the intent into false, for example
    // when no activity can handle it.
    return runCatching {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, deck.title)
            // Lets the receiving app read the content Uri of the PDF without needing its own
            // storage access.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Always shows a chooser titled "Send this period" instead of going straight to a default
        // app.
        context.startActivity(Intent.createChooser(send, "Send this period"))
    }.isSuccess
}

/** Save the lesson plan as a PDF and describe the outcome. */
suspend fun saveLessonPlan(
    context: Context,
    deck: SlideDeck,
): String {
    val appContext = context.applicationContext
    // Success means only that the exporter returned a non-null result. Unlike the sheet's Send
    // lambda, this function never returns null.
    val ok = LessonPlanExporter.export(appContext, deck) != null
    return if (ok) SAVED_PLAN_NOTICE else SAVE_FAILED_NOTICE
}
