/*
 * Draws the practice flow in Compose by reading the view model's state and showing one view per
 * status over the canvas background. PracticeScreen collects the state, picks a theme tier from
 * the grade, and switches on the status. Every button here only calls back into the view model,
 * and the view model's next state decides which view comes up. The back key works differently in
 * each status. A quit dialog floats above every view; it is driven by a flag the screen keeps for
 * itself, and QuitDialog only reports which choice was made.
 */
package com.gardetia.munja.ui.practice

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.gardetia.munja.core.practice.PracticeState
import com.gardetia.munja.core.practice.PracticeStatus
import com.gardetia.munja.core.theme.GradeTheme
import com.gardetia.munja.core.theme.ThemeTier
import com.gardetia.munja.ui.branding.MunjaMascotDisc
import com.gardetia.munja.ui.common.MIcon
import com.gardetia.munja.ui.common.mjFloat
import com.gardetia.munja.ui.common.mjSquish
import com.gardetia.munja.ui.common.mjTap
import com.gardetia.munja.ui.theme.alert
import com.gardetia.munja.ui.theme.baloo
import com.gardetia.munja.ui.theme.canvas
import com.gardetia.munja.ui.theme.chipLavender
import com.gardetia.munja.ui.theme.clayCard
import com.gardetia.munja.ui.theme.clayChip
import com.gardetia.munja.ui.theme.clayPracticeCta
import com.gardetia.munja.ui.theme.clayShade
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.muted
import com.gardetia.munja.ui.theme.practiceAccent
import com.gardetia.munja.ui.theme.practiceInk
import com.gardetia.munja.ui.theme.practiceTint
import com.gardetia.munja.ui.theme.reelsTint
import com.gardetia.munja.ui.theme.surfaceWhite
import com.gardetia.munja.ui.theme.textInk
import kotlinx.coroutines.delay

/** Practice root — routes between setup, loading, quiz, results and the error states. */
@Composable
fun PracticeScreen(vm: PracticeViewModel) {
    // collectAsState recomposes the whole screen each time the view model emits a new
    // PracticeState.
    val state by vm.state.collectAsState()
    // The tier is worked out again on each recomposition from the view model's grade, and child
    // views use it to size the mascot.
    val tier = GradeTheme.tierFor(vm.grade)
    // The flag lives only in this composable, not the view model. It is held with remember rather
    // than rememberSaveable, so it is lost if the activity is recreated.
    var showQuit by remember { mutableStateOf(false) }

    // The handler is off during Setup, so a back press there goes to the next handler in the
    // dispatcher. Loading cancels generation. Playing flips the quit flag, so a second press hides
    // the dialog again. Results, OutOfScope, Limited and Error all go back to setup.
    BackHandler(enabled = state.status != PracticeStatus.Setup) {
        when (state.status) {
            PracticeStatus.Loading -> vm.cancelGeneration()
            is PracticeStatus.Playing -> showQuit = !showQuit
            else -> vm.backToSetup()
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(canvas)) {
        // Binding status here smart-casts each branch, so subclass fields such as session, summary
        // and message can be read.
        when (val status = state.status) {
            // Setup and Loading are matched by equality, while the other statuses are matched by
            // type because they carry data.
            PracticeStatus.Setup -> PracticeHome(state, tier, vm)
            PracticeStatus.Loading -> LoadingState(state.topic, tier, vm)
            is PracticeStatus.Playing -> QuizPlayer(
                state = state,
                session = status.session,
                tier = tier,
                vm = vm,
                onQuit = { showQuit = true },
            )
            is PracticeStatus.Results -> ResultsScreen(state, status.summary, tier, vm)
            is PracticeStatus.OutOfScope -> OutOfScopeState(status.message, state, tier, vm)
            is PracticeStatus.Limited -> LimitedState(status.message, tier, vm)
            is PracticeStatus.Error -> ErrorState(status.message, vm)
        }
    }

    // The dialog is declared after the Box, so it can appear over any status. Choosing Stop clears
    // the flag before calling backToSetup, so the dialog does not stay up once Setup is shown.
    if (showQuit) {
        QuitDialog(onStay = { showQuit = false }, onQuit = { showQuit = false; vm.backToSetup() })
    }
}

// ── Loading ─────────────────────────────────────────────────────────────────

@Composable
private fun BoxScope.LoadingState(topic: String, tier: ThemeTier, model: PracticeViewModel) {
    // The junior flag only chooses the mascot size, 150 dp or 118 dp.
    val junior = isJunior(tier)
    // Opacity eases from .28 to .7 over 1500 ms and then reverses, so one full pulse takes 3000
    // ms. The skeleton card and all four chips share this value, so they pulse together.
    val t = rememberInfiniteTransition(label = "practiceLoad")
    val opacity by t.animateFloat(
        initialValue = .28f, targetValue = .7f,
        animationSpec = infiniteRepeatable(tween(1500), RepeatMode.Reverse), label = "alpha",
    )
    // The index moves on every 2200 ms and wraps with modulo. With four lines it runs 0, 1, 2, 3,
    // 0. LaunchedEffect(Unit) starts the loop once when this view enters composition and cancels
    // it when the view leaves, which ends the endless loop.
    var line by remember { mutableStateOf(0) }
    LaunchedEffect(Unit) { while (true) { delay(2200); line = (line + 1) % loadingLines.size } }

    Column(
        Modifier.align(Alignment.Center).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MunjaMascotDisc(modifier = Modifier.mjFloat(), size = if (junior) 150.dp else 118.dp, elevation = 16.dp)
        Spacer(Modifier.height(20.dp))
        // Headline with the topic in accent.
        Row(verticalAlignment = Alignment.Top) {
            Text("Munja is writing questions on ", color = textInk, fontSize = 22.sp,
                fontWeight = FontWeight.Bold, fontFamily = baloo)
            // A blank topic, whether empty or only whitespace, shows "your topic" instead.
            Text(topic.ifBlank { "your topic" }, color = practiceInk, fontSize = 22.sp,
                fontWeight = FontWeight.Bold, fontFamily = baloo)
        }
        Spacer(Modifier.height(10.dp))
        Text(loadingLines[line], Modifier.popIn(line, 380, 8.dp, .96f), color = muted,
            fontSize = 15.sp, fontFamily = inter)
        Spacer(Modifier.height(30.dp))
        // Skeleton question card.
        Box(
            Modifier.alpha(opacity).clayChip(chipLavender, clayShade, RoundedCornerShape(26.dp)).size(320.dp, 86.dp)
        )
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // The four placeholder chips measure 4 × 150 dp plus 3 × 14 dp of gaps, which makes a
            // row 642 dp wide.
            repeat(4) { Box(Modifier.alpha(opacity).clayChip(surfaceWhite, clayShade, CircleShape).size(150.dp, 46.dp)) }
        }
        Spacer(Modifier.height(30.dp))
        // Cancel calls the same cancelGeneration as the back key does during Loading.
        QuietPill("Cancel") { model.cancelGeneration() }
    }
}

// ── Error states ────────────────────────────────────────────────────────────

@Composable
private fun BoxScope.OutOfScopeState(message: String, state: PracticeState, tier: ThemeTier, model: PracticeViewModel) {
    // As with loading, junior only changes the mascot size, 148 dp or 116 dp.
    val junior = isJunior(tier)
    Column(
        Modifier.align(Alignment.Center).widthIn(max = 700.dp).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MunjaMascotDisc(modifier = Modifier.mjFloat(), size = if (junior) 148.dp else 116.dp, elevation = 16.dp)
        Spacer(Modifier.height(18.dp))
        Text("Let's keep it to your school subjects", color = textInk, fontSize = 30.sp,
            fontWeight = FontWeight.Bold, fontFamily = baloo, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        // The message is shown when it has text. A blank message falls back to the built-in hint.
        Text(message.ifBlank { "Try a chapter or a topic from class — Munja will turn it into a round." },
            color = muted, fontSize = 16.sp, fontFamily = inter, textAlign = TextAlign.Center, lineHeight = 24.sp)
        Spacer(Modifier.height(24.dp))
        // Topic entry is offered right here, with no back button of its own. The back key still
        // reaches backToSetup through the else branch in PracticeScreen.
        TopicField(state, model, showStart = true)
    }
}

/**
 * The only way out of this state is backToSetup; no retry is offered, unlike ErrorState.
 */
@Composable
private fun BoxScope.LimitedState(message: String, tier: ThemeTier, model: PracticeViewModel) {
    val junior = isJunior(tier)
    Column(
        Modifier.align(Alignment.Center).widthIn(max = 620.dp).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MunjaMascotDisc(modifier = Modifier.mjFloat(), size = if (junior) 148.dp else 116.dp, elevation = 16.dp)
        Spacer(Modifier.height(18.dp))
        Text("Munja needs a breather", color = textInk, fontSize = 30.sp,
            fontWeight = FontWeight.Bold, fontFamily = baloo)
        Spacer(Modifier.height(8.dp))
        // As in the other error views, a blank message is replaced with the fixed text.
        Text(message.ifBlank { "You've practiced a lot today — nice going! Come back a bit later for more." },
            color = muted, fontSize = 16.sp, fontFamily = inter, textAlign = TextAlign.Center, lineHeight = 24.sp)
        Spacer(Modifier.height(26.dp))
        QuietPill("Back to setup") { model.backToSetup() }
    }
}

/**
 * Unlike the other states, this one ignores the tier and shows an icon chip instead of the mascot.
 */
@Composable
private fun BoxScope.ErrorState(message: String, model: PracticeViewModel) {
    Column(
        Modifier.align(Alignment.Center).widthIn(max = 560.dp).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.clayChip(chipLavender, clayShade, CircleShape).size(96.dp),
            contentAlignment = Alignment.Center,
        ) { MIcon("cards", 40.dp, color = practiceAccent) }
        Spacer(Modifier.height(18.dp))
        Text("That round didn't come through", color = textInk, fontSize = 30.sp,
            fontWeight = FontWeight.Bold, fontFamily = baloo, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        Text(message.ifBlank { "Check your topic and give it another go." }, color = muted,
            fontSize = 16.sp, fontFamily = inter, textAlign = TextAlign.Center)
        Spacer(Modifier.height(24.dp))
        // The primary button calls retry, and the quieter pill abandons the round and goes back to
        // setup.
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Row(
                Modifier.mjSquish { model.retry() }.clayPracticeCta().padding(horizontal = 28.dp, vertical = 15.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MIcon("export", 18.dp, color = Color.White)
                Spacer(Modifier.width(9.dp))
                Text("Try again", color = Color.White, fontSize = 18.sp,
                    fontWeight = FontWeight.Bold, fontFamily = baloo)
            }
            QuietPill("New practice") { model.backToSetup() }
        }
    }
}

// ── Quit confirmation ───────────────────────────────────────────────────────

@Composable
private fun QuitDialog(onStay: () -> Unit, onQuit: () -> Unit) {
    // onDismissRequest is wired to onStay, so a back press or a tap outside the dialog keeps the
    // round going rather than quitting.
    Dialog(onDismissRequest = onStay) {
        // Modifier order counts here. The outer 24 dp padding sits outside the 400 dp width, so it
        // leaves a margin around the card. The later padding falls inside the clayCard background,
        // so it spaces the content.
        Column(
            Modifier.padding(24.dp).width(400.dp).clayCard(RoundedCornerShape(34.dp), elevation = 22.dp)
                .padding(horizontal = 34.dp, vertical = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The mascot takes the practice tint and ink here, not the tier-based sizing used in
            // the full-screen states.
            MunjaMascotDisc(size = 104.dp, color = practiceTint, shadowColor = practiceInk, elevation = 12.dp)
            Spacer(Modifier.height(16.dp))
            Text("Stop practicing?", color = textInk, fontSize = 24.sp,
                fontWeight = FontWeight.Bold, fontFamily = baloo)
            Spacer(Modifier.height(8.dp))
            Text("This round won't be saved.", color = muted, fontSize = 14.sp,
                fontFamily = inter, textAlign = TextAlign.Center, lineHeight = 20.sp)
            Spacer(Modifier.height(26.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                Text(
                    "Keep going",
                    Modifier.mjSquish { onStay() }.clayPracticeCta(elevation = 12.dp)
                        .padding(horizontal = 26.dp, vertical = 14.dp),
                    color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = baloo,
                )
                // Stop calls onQuit. In PracticeScreen that closes the dialog and calls
                // backToSetup, so the round is dropped, as the text above says.
                Text(
                    "Stop",
                    Modifier.mjTap { onQuit() }.clayChip(reelsTint, alert, CircleShape)
                        .padding(horizontal = 26.dp, vertical = 14.dp),
                    color = alert, fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = baloo,
                )
            }
        }
    }
}
