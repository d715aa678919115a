/*
 * Builds the notes share sheet and the full-screen present mode for a NoteSet. Each sheet row
 * closes the sheet first and then does one of three things: it hands a suspend job to `onRun`,
 * calls printing directly, or calls `onPresent`. A job's returned string is the notice to show,
 * and null means no notice. Present mode keeps the current page and a tap counter in composition
 * state. Each tap bumps the counter, which restarts an effect that flashes the counter and close
 * chrome to full alpha and fades them back down.
 */
package com.gardetia.munja.ui.notes

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.WindowManager
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.gardetia.munja.core.notes.NoteSet
import com.gardetia.munja.ui.branding.MunjaMascotDisc
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.notes.export.NotesPdfExporter
import com.gardetia.munja.ui.notes.render.NotePageRenderer
import com.gardetia.munja.ui.theme.*
import kotlin.math.max

// ────────────────────── named UI copy ──────────────────────

internal const val SAVED_NOTICE = "Saved. Downloads › Munja Notes"
/**
 * Notices returned from `onRun` jobs; SAVED_NOTICE is the success message for a plain save.
 */
internal const val PRINT_FAILED_NOTICE = "No printing service on this tablet."
internal const val SAVE_FAILED_NOTICE = "Couldn't save the PDF just now."
internal const val SEND_FAILED_NOTICE = "Couldn't open the share options."

// ────────────────────────── chrome ──────────────────────────

// Alpha the present-mode chrome settles to between taps.
private const val CHROME_RESTING = 0.16f

// ─────────────────────── share sheet ───────────────────────

/**
 * Share sheet over a scrim with four outlets: save the PDF, print,
 * show on the projector, and send.
 *
 * `onRun` runs work that has to outlive the sheet (the rows close it
 * right away); the returned string is the notice to show, if any.
 */
@Composable
fun NotesShareSheet(
  set: NoteSet,
  onRun: (suspend () -> String?) -> Unit,
  onPresent: () -> Unit,
  onClose: () -> Unit,
) {
  // The composition context is kept for printing and for starting the chooser activity, while the
  // exporter gets the application context.
  val context = LocalContext.current
  // Application context for work that outlives the sheet.
  val appContext = context.applicationContext

  // A tap on the scrim outside the card closes the sheet.
  Box(
    Modifier
      .fillMaxSize()
      .background(textInk.copy(alpha = 0.28f))
      .mjTap(onClick = onClose),
    contentAlignment = Alignment.Center,
  ) {
    // swallowTaps sits before the padding and card modifiers, so the whole card area, padding
    // included, blocks the scrim's close tap.
    Column(
      // Taps on the card must not reach the scrim behind it.
      Modifier
        .swallowTaps()
        .padding(24.dp)
        .widthIn(max = 600.dp)
        .clayCard(shape = RoundedCornerShape(28.dp), elevation = 24.dp)
        .padding(28.dp),
    ) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        MunjaMascotDisc(size = 66.dp, color = notesTint, shadowColor = notesInk, elevation = 12.dp)
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
          // Pluralises by page count, for example 1 page gives "1 page · A4 · ready to print" and
          // 3 pages give "3 pages · A4 · ready to print".
          val sub = "${set.pages.size} page${if (set.pages.size == 1) "" else "s"} · A4 · ready to print"
          Text(
            "Share these notes",
            color = textInk,
            fontSize = 23.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = baloo,
          )
          Spacer(Modifier.height(3.dp))
          Text(sub, color = muted, fontSize = 13.sp, fontFamily = inter)
        }
      }
      Spacer(Modifier.height(20.dp))
      // The sheet closes before the job is queued, so the save runs through `onRun` rather than in
      // the sheet's own scope. A null uri from the exporter turns into the failure notice.
      ShareRow("export", "Save PDF to this tablet", "Downloads › Munja Notes") {
        onClose()
        onRun {
          val uri = NotesPdfExporter.export(appContext, set)
          if (uri != null) SAVED_NOTICE else SAVE_FAILED_NOTICE
        }
      }
      Spacer(Modifier.height(10.dp))
      ShareRow("print", "Print", "Choose a nearby printer") {
        onClose()
        // Printing starts right here, not through `onRun`. A successful start shows no notice, and
        // only a failure queues a job just to surface PRINT_FAILED_NOTICE.
        if (!printNotes(context, set)) onRun { PRINT_FAILED_NOTICE }
      }
      Spacer(Modifier.height(10.dp))
      ShareRow("eye", "Show on the projector", "Full screen, no buttons") {
        onClose()
        onPresent()
      }
      Spacer(Modifier.height(10.dp))
      ShareRow("share", "Send...", "Saves the PDF first, then opens your share options") {
        onClose()
        // One dispatch, so the save and the send stay in order.
        onRun {
          val uri = NotesPdfExporter.export(appContext, set)
          // Branches are checked in order, so startSend only ever receives a non-null uri. Full
          // success yields null, so no notice appears over the chooser.
          when {
            uri == null -> SAVE_FAILED_NOTICE
            !startSend(context, uri, set) -> SEND_FAILED_NOTICE
            else -> null
          }
        }
      }
      Spacer(Modifier.height(18.dp))
      NotesGhostText("Not now", Modifier.align(Alignment.End), onClick = onClose)
    }
  }
}

// One action as a uniform row: icon chip, title and one-line subtitle, chevron.
@Composable
private fun ShareRow(icon: String, title: String, subtitle: String, onClick: () -> Unit) {
  // The whole row, padding included, is the tap target for its action.
  Row(
    Modifier
      .fillMaxWidth()
      .mjTap(onClick = onClick)
      .clayPressed(shape = RoundedCornerShape(20.dp), fill = inputFill)
      .padding(horizontal = 16.dp, vertical = 14.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Box(
      Modifier
        .clayChip(tint = notesTint, shadeInk = notesInk, shape = RoundedCornerShape(14.dp))
        .size(42.dp),
      contentAlignment = Alignment.Center,
    ) {
      MIcon(icon, 20.dp, notesInk)
    }
    Spacer(Modifier.width(15.dp))
    Column(Modifier.weight(1f)) {
      Text(
        title,
        color = textInk,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = inter,
      )
      Spacer(Modifier.height(2.dp))
      // Subtitles are held to one line and cut with an ellipsis, which keeps every row the same
      // height.
      Text(
        subtitle,
        color = faint, fontSize = 12.5.sp,
        fontFamily = inter,
        overflow = TextOverflow.Ellipsis, maxLines = 1,
      )
    }
    MIcon("chevR", 15.dp, faint)
  }
}

// Hands the set to the system print service as A4 without margins.
// Returns false when there is no print service or printing fails.
private fun printNotes(context: Context, set: NoteSet): Boolean {
  // A missing or wrongly typed print service makes the safe cast give null, so the function
  // returns false before trying to print.
  val manager = context.getSystemService(Context.PRINT_SERVICE) as? PrintManager ?: return false
  // The job is named after the export file name minus its extension, for example "x.pdf" becomes
  // "x". The same name also goes to the adapter.
  val jobName = NotesPdfExporter.fileNameFor(set).removeSuffix(".pdf")
  // Any exception thrown while starting the print job becomes false. True means only that `print`
  // returned without throwing.
  return runCatching {
    manager.print(
      jobName,
      NotesPrintAdapter(context.applicationContext, set, jobName),
      PrintAttributes.Builder()
        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
        .setResolution(PrintAttributes.Resolution("munja-a4", "A4", 300, 300))
        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
        .build(),
    )
    true
  }.getOrDefault(false)
}

// Opens the system chooser to send the saved PDF. Returns false if it couldn't be opened.
internal fun startSend(context: Context, uri: Uri, set: NoteSet): Boolean =
  runCatching {
    // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content uri. If the chooser
    // fails to start, the runCatching returns false.
    val intent = Intent(Intent.ACTION_SEND).apply {
      type = "application/pdf"
      putExtra(Intent.EXTRA_STREAM, uri)
      putExtra(Intent.EXTRA_SUBJECT, set.title)
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, "Send these notes"))
    true
  }.getOrDefault(false)

// ──────────────────────── present mode ────────────────────────

/**
 * The set full screen on the projector. The left third of the screen
 * pages back, the rest pages forward; the page counter and the close
 * button fade with the chrome alpha, which is reset on every tap.
 */
@Composable
fun PresentMode(set: NoteSet, startAt: Int, renderer: NotePageRenderer, onClose: () -> Unit) {
  // Outside-click dismissal is off, so every tap reaches the page zones. Back still ends
  // presenting through `onDismissRequest`. The platform default width is off so the page can fill
  // the screen.
  Dialog(
    onDismissRequest = onClose,
    properties = DialogProperties(
      dismissOnClickOutside = false,
      usePlatformDefaultWidth = false,
    ),
  ) {
    // Keep the screen on while presenting.
    val view = LocalView.current
    DisposableEffect(view) {
      // The window is looked up through the dialog's view parent and may be null, in which case
      // neither flag call runs. The flag is cleared when the dialog leaves composition.
      val window = (view.parent as? DialogWindowProvider)?.window
      window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      onDispose { window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }

    // The start page is clamped into range, for example 5 pages with startAt 9 gives 4. With no
    // pages, `max` keeps the upper bound at 0, so page is 0.
    var page by remember { mutableStateOf(startAt.coerceIn(0, max(0, set.pages.size - 1))) }
    // The value of `touch` is never read. Its only role is to key the fade effect, so every change
    // restarts it.
    var touch by remember { mutableStateOf(0) }
    // Chrome alpha starts fully visible.
    val chromeAlpha = remember { Animatable(1f) }

    // Forward taps count as a touch even on the last page, so the chrome still reappears when the
    // page doesn't change.
    fun advance() {
      touch++
      if (page < set.pages.size - 1) page++
    }

    // A new key cancels any fade still running. The alpha snaps to 1 and then animates down to
    // CHROME_RESTING (0.16).
    LaunchedEffect(touch) {
      chromeAlpha.snapTo(1f)
      chromeAlpha.animateTo(CHROME_RESTING)
    }

    Box(Modifier.fillMaxSize().background(canvas)) {
      // getOrNull leaves the canvas blank when the set has no pages, instead of indexing out of
      // range.
      set.pages.getOrNull(page)?.let { given ->
        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
          PresentPageContent(
            page = given,
            set = set,
            renderer = renderer,
          )
        }
      }

      // Tap zones: left third pages back, the rest pages forward.
      Row(Modifier.matchParentSize()) {
        // Weights 1:2 split the width into a back third and a forward two thirds. The back tap
        // also bumps `touch`, and it stops at page 0.
        Box(Modifier.weight(1f).fillMaxHeight().mjTap { touch++; if (page > 0) page-- })
        Box(Modifier.weight(2f).fillMaxHeight().mjTap(onClick = ::advance))
      }

      Text(
        "${page + 1} / ${set.pages.size}",
        Modifier
          .align(Alignment.TopCenter)
          .padding(top = 18.dp)
          .graphicsLayer { alpha = chromeAlpha.value }
          .clayChip(tint = surfaceWhite, shadeInk = clayShade, shape = CircleShape)
          .padding(horizontal = 16.dp, vertical = 8.dp),
        color = textInk,
        fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        fontFamily = inter, textAlign = TextAlign.Center,
      )
      // The close button is declared after the tap zones, so it sits on top of them and takes its
      // own taps. Its alpha changes only how it looks, so it stays tappable while faded.
      Box(
        Modifier
          .align(Alignment.TopEnd)
          .padding(18.dp)
          .graphicsLayer { alpha = chromeAlpha.value }
          .mjTap(onClick = onClose)
          .clayCard(
            shape = CircleShape,
            elevation = 10.dp,
          )
          .size(46.dp),
        contentAlignment = Alignment.Center,
      ) {
        MIcon("cross", 18.dp, muted)
      }
    }
  }
}
