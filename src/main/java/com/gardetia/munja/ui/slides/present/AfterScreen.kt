/*
 * Shows a centered card over a dimmed backdrop that compares planned and taught time from an
 * AfterReport, and lets the user save the timings or dismiss the screen. AfterScreen keeps a small
 * save state (Idle, Saving, Saved, Failed) tied to the current report. Pressing Save sets Saving,
 * runs the suspend onSave in a coroutine scoped to the composition, and then sets Saved or Failed
 * from its Boolean result. TimingBars draws the planned and actual totals as rows of weighted
 * segments, one per entry in report.bars, and shares barWeight and the bar size constants across
 * both rows. Back, "Not today" and "Done" all route to onClose.
 */
package com.gardetia.munja.ui.slides.present

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.ui.common.mjSquish
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.slides.render.SlidePalette
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.brandDisplay
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.faint
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.poppins
import com.gardetia.munja.ui.theme.textInk
import kotlinx.coroutines.launch

/** Footer line of the after screen. */
const val PRIVACY_LINE = "Only you see this. It is not shared with your school."

/** Shown when Save is pressed and the save reports failure. */
const val SAVE_FAILED_LINE = "Could not save - try again"

/** The after screen: planned versus taught time, with an option to save
 *  the timings or close. */
@Composable
fun AfterScreen(
    report: AfterReport,
    onSave: suspend () -> Boolean,
    onClose: () -> Unit,
) {
    // Keyed on report, so passing a different report resets the state to Idle and brings back the
    // Save button even if the previous report was saved.
    var saveState by remember(report) { mutableStateOf(SaveState.Idle) }
    // The scope belongs to this composition, so a save still running when the screen leaves
    // composition is cancelled along with it, and its state assignment never runs.
    val scope = rememberCoroutineScope()
    // Back closes the screen.
    BackHandler(onBack = onClose)
    // The ink backdrop at 28% alpha covers the whole screen behind the centered card.
    Box(
        Modifier
            .fillMaxSize()
            .background(textInk.copy(alpha = 0.28f)),
        contentAlignment = Alignment.Center,
    ) {
        // The outer padding comes before widthIn, so narrow screens keep a 24dp margin while wide
        // ones cap the card at 720dp. The inner padding comes after clayCard, so the card surface
        // also covers that padding.
        Column(
            Modifier
                .padding(24.dp)
                .widthIn(max = 720.dp)
                .clayCard(shape = RoundedCornerShape(28.dp), elevation = 24.dp)
                .padding(horizontal = 30.dp, vertical = 26.dp),
        ) {
            Text(
                report.headline,
                color = brandDisplay,
                fontFamily = baloo,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(4.dp))
            // For example, plannedMinutes 40 and actualMinutes 46 render as "Planned 40 min ·
            // taught 46 min".
            Text(
                "Planned ${report.plannedMinutes} min · taught ${report.actualMinutes} min",
                color = faint,
                fontFamily = inter,
                fontSize = 12.5.sp,
            )
            if (report.hasBars) {
                Spacer(Modifier.height(20.dp))
                TimingBars(report)
            }
            // A blank honestLine skips both the spacer and the text, so no empty gap is left
            // behind.
            if (report.honestLine.isNotBlank()) {
                Spacer(Modifier.height(18.dp))
                Text(
                    report.honestLine,
                    color = textInk,
                    fontFamily = inter,
                    fontWeight = FontWeight.Medium,
                    fontSize = 14.5.sp,
                    lineHeight = 21.sp,
                )
            }
            // In the Failed state the else branch below still shows the Save button, so the user
            // can retry. A new press sets Saving, which hides this line.
            if (saveState == SaveState.Failed) {
                Spacer(Modifier.height(16.dp))
                Text(
                    SAVE_FAILED_LINE,
                    color = slidesAmberInk,
                    fontFamily = inter,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 13.5.sp,
                )
            }
            Spacer(Modifier.height(22.dp))
            // Once saved, the Save button is replaced by the saved message and a Done link.
            // weight(1f) lets the message take the remaining width and keeps Done at the row's
            // end.
            if (saveState == SaveState.Saved) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        report.savedLine(),
                        color = slidesAmberInk,
                        fontFamily = inter,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 13.5.sp,
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(14.dp))
                    Text(
                        "Done",
                        color = muted,
                        fontFamily = inter,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 13.5.sp,
                        modifier = Modifier.mjTap { onClose() }.padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                }
            } else {
                // Read once per composition, so it drives both the button label and the tap guard
                // below.
                val saving = saveState == SaveState.Saving
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Row(
                        Modifier
                            .mjSquish { if (!saving) {
                                    // Setting Saving before the launch triggers a recomposition
                                    // that shows "Saving…" and makes later taps fall through the
                                    // guard.
                                    saveState = SaveState.Saving
                                    scope.launch {
                                        // onSave's result picks the next state: true leads to
                                        // Saved, and false leads to Failed, which shows
                                        // SAVE_FAILED_LINE.
                                        saveState = if (onSave()) SaveState.Saved else SaveState.Failed
                                    }
                                } }
                            .claySlidesCta(CircleShape, elevation = 14.dp)
                            .padding(horizontal = 26.dp, vertical = 13.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            if (saving) "Saving…" else "Save these timings",
                            color = Color.White,
                            fontFamily = baloo,
                            fontWeight = FontWeight.Bold,
                            fontSize = 17.sp,
                        )
                    }
                    Spacer(Modifier.width(16.dp))
                    // Closes without calling onSave, so nothing is saved on this path.
                    Text(
                        "Not today",
                        color = muted,
                        fontFamily = inter,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 13.5.sp,
                        modifier = Modifier.mjTap { onClose() }.padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                }
            }
            Spacer(Modifier.height(18.dp))
            Text(PRIVACY_LINE, color = muted, fontFamily = poppins, fontSize = 12.sp)
        }
    }
}

/** Planned over actual as proportional bars, the planned one colored by
 *  act. Both are scaled against the report's scale. Delta labels sit in a
 *  row above the planned bar. */
@Composable
private fun TimingBars(report: AfterReport) {
    // Converting to Float makes the divisions below fractional. For example, with plannedSeconds
    // 2400, actualSeconds 2760 and scale 2760, plannedFrac is about 0.87 and actualFrac is 1.0.
    val scale = report.scaleSeconds.toFloat()
    // The lower bound of 0.02 keeps a tiny total visible, and the upper bound of 1 stops a total
    // above the scale from exceeding the available width.
    val plannedFrac = (report.plannedSeconds / scale).coerceIn(0.02f, 1f)
    val actualFrac = (report.actualSeconds / scale).coerceIn(0.02f, 1f)
    Column(Modifier.fillMaxWidth()) {
        // The delta row uses the same plannedFrac and the same per-bar weights as the planned bar,
        // so each label sits centered over its own segment. It is omitted when nothing was
        // planned.
        if (report.plannedSeconds > 0) Row(
            Modifier.fillMaxWidth(plannedFrac).height(15.dp),
            verticalAlignment = Alignment.Top,
        ) {
            report.bars.forEach { bar ->
                Box(
                    Modifier.weight(barWeight(bar.plannedSeconds)).fillMaxHeight(),
                    contentAlignment = Alignment.Center,
                ) {
                    // A bar with an empty label still keeps its weighted box, so the labels of
                    // later bars stay aligned with their segments.
                    if (bar.deltaLabel.isNotEmpty()) {
                        Text(
                            bar.deltaLabel,
                            color = slidesAmberInk,
                            fontFamily = inter,
                            fontWeight = FontWeight.Bold,
                            fontSize = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Clip,
                        )
                    }
                }
            }
        }
        // This spacer follows the same condition as the delta row, so no gap appears when that row
        // is absent.
        if (report.plannedSeconds > 0) Spacer(Modifier.height(3.dp))
        BarLabel("PLANNED")
        Spacer(Modifier.height(4.dp))
        // The clip rounds only the outer ends of the whole row, and the 1dp spacing separates
        // adjacent segments.
        Row(
            Modifier
                .fillMaxWidth(plannedFrac)
                .height(BarHeight)
                .clip(RoundedCornerShape(BarRadius)),
            horizontalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            // Each planned segment is tinted by its act via SlidePalette.actTint, in report.bars
            // order.
            report.bars.forEach { bar ->
                Box(Modifier.weight(barWeight(bar.plannedSeconds)).fillMaxHeight().background(Color(SlidePalette.actTint(bar.act))))
            }
        }
        Spacer(Modifier.height(12.dp))
        BarLabel("ACTUAL")
        Spacer(Modifier.height(4.dp))
        Row(
            Modifier
                .fillMaxWidth(actualFrac)
                .height(BarHeight)
                .clip(RoundedCornerShape(BarRadius)),
            horizontalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            // The actual segments follow the same order as the planned ones but are weighted by
            // actualSeconds and share a single fill, so a segment that ran long widens relative to
            // its neighbours.
            report.bars.forEach { bar ->
                Box(Modifier.weight(barWeight(bar.actualSeconds)).fillMaxHeight().background(ActualFill))
            }
        }
    }
}

/** Every act gets a sliver even rounding to a zero-width weight. */
private fun barWeight(seconds: Int): Float = seconds.coerceAtLeast(1).toFloat()

/**
 * Small bold caption placed above each bar row.
 */
@Composable
private fun BarLabel(label: String) {
    Text(
        label,
        color = faint,
        fontFamily = inter,
        fontWeight = FontWeight.Bold,
        fontSize = 9.5.sp,
    )
}

private val ActualFill = Color(0xFFFFE3BC) // fill of the "actual" bar
/**
 * Both bar rows share this height and the corner radius below, so the two bars line up visually.
 */
private val BarHeight = 22.dp
private val BarRadius = 6.dp
