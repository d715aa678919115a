package com.gardetia.munja.ui.practice

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.ports.PracticeRecord
import com.gardetia.munja.core.practice.PracticeLimits
import com.gardetia.munja.core.practice.PracticeState
import com.gardetia.munja.core.theme.ThemeTier
import com.gardetia.munja.ui.branding.MunjaMascotDisc
import com.gardetia.munja.ui.common.*
import com.gardetia.munja.ui.theme.*

private val ContentMax = 760.dp

/** Home mode: mascot header, the big topic input, question count and level,
 *  Start, and recent practice. */
@Composable
fun BoxScope.PracticeHome(
    state: PracticeState,
    tier: ThemeTier,
    vm: PracticeViewModel,
) {
    // The junior flag comes from the theme tier once and is handed down, so the header and the
    // Start button switch their wording and the mascot size from the same value.
    val junior = isJunior(tier)
    // BoxWithConstraints exposes maxWidth for the width breakpoint below, and matchParentSize
    // needs a BoxScope receiver, which is why PracticeHome is declared as a BoxScope extension.
    BoxWithConstraints(Modifier.matchParentSize()) {
        // Floating decorative shapes in the corners; on narrow widths they
        // shrink and tuck closer to the edges.
        val wide = maxWidth >= 900.dp
        // The breakpoint is 900.dp. At 600.dp maxWidth, wide is false, so this coral shape becomes
        // 54.dp and sits 4.dp from the start edge instead of 84.dp at 40.dp.
        Box(
            Modifier.align(Alignment.TopStart).padding(start = if (wide) 40.dp else 4.dp, top = 74.dp)
                .mjFloat(amplitude = 9.dp, periodMillis = 3400)
                .clayToy(clayCoral, clayCoralShade).size(if (wide) 84.dp else 54.dp),
        )
        Box(
            Modifier.align(Alignment.TopEnd).padding(top = 108.dp, end = if (wide) 52.dp else 4.dp)
                .mjFloat(amplitude = 6.dp, periodMillis = 3000).rotate(14f)
                .clayToy(clayYellow, clayYellowShade, RoundedCornerShape(24.dp))
                .size(if (wide) 66.dp else 46.dp),
        )
        Box(
            Modifier.align(Alignment.BottomStart).padding(start = if (wide) 52.dp else 4.dp, bottom = 96.dp)
                .mjFloat(amplitude = 7.dp, periodMillis = 3800)
                .clayToy(clayTeal, clayTealShade)
                .size(width = if (wide) 104.dp else 70.dp, height = if (wide) 42.dp else 30.dp),
        )

        // The outer column scrolls vertically and applies imePadding, so the content stays
        // reachable above an open keyboard. Side padding is 48.dp on narrow layouts and 30.dp on
        // wide ones.
        Column(
            Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState())
                .padding(horizontal = if (wide) 30.dp else 48.dp, vertical = 26.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The inner column caps content at ContentMax (760.dp). On a wider screen the outer
            // CenterHorizontally alignment centres that capped block, while its own children stay
            // start-aligned.
            Column(
                Modifier.widthIn(max = ContentMax),
                horizontalAlignment = Alignment.Start,
            ) {
                HomeHeader(state, junior)
                Spacer(Modifier.height(24.dp))

                // The inline Start button is turned off here because StartCta below already gives
                // this screen its Start action.
                TopicField(state, vm, showStart = false)

                SuggestionStrip(state, vm)

                Spacer(Modifier.height(22.dp))
                // On wide layouts the count picker and the level chips sit side by side, each
                // taking half the row through weight(1f). On narrow layouts they stack in one
                // column.
                if (wide) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                        Column(Modifier.weight(1f)) {
                            FieldLabel("How many questions?")
                            Spacer(Modifier.height(10.dp))
                            CountPicker(state.count, onChange = vm::onCountChanged)
                        }
                        Column(Modifier.weight(1f)) {
                            FieldLabel("Level")
                            Spacer(Modifier.height(10.dp))
                            Row(
                                Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 6.dp),
                                horizontalArrangement = chipGap,
                            ) {
                                // The level chips are built from
                                // PracticeLimits.DIFFICULTY_OPTIONS. A chip shows as selected when
                                // it equals state.difficulty, and tapping it only reports the
                                // choice to the view model, which must write it back into state
                                // for the selection to move.
                                PracticeLimits.DIFFICULTY_OPTIONS.forEach { d ->
                                    SelectChip(difficultyLabel(d), d == state.difficulty) { vm.onDifficultyChanged(d) }
                                }
                            }
                        }
                    }
                } else {
                    Column(Modifier.fillMaxWidth()) {
                        FieldLabel("How many questions?")
                        Spacer(Modifier.height(10.dp))
                        // Passing wide = true here makes the picker fill the column and centre
                        // each number in an equal share. In the side-by-side layout the default
                        // false lets the numbers keep their natural widths.
                        CountPicker(state.count, wide = true, onChange = vm::onCountChanged)
                        Spacer(Modifier.height(20.dp))
                        FieldLabel("Level")
                        Spacer(Modifier.height(10.dp))
                        Row(
                            Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 6.dp),
                            horizontalArrangement = chipGap,
                        ) {
                            // These are the same level chips as in the wide branch, repeated
                            // because the two layouts nest them in different containers.
                            PracticeLimits.DIFFICULTY_OPTIONS.forEach { d ->
                                SelectChip(difficultyLabel(d), d == state.difficulty) { vm.onDifficultyChanged(d) }
                            }
                        }
                    }
                }

                Spacer(Modifier.height(26.dp))

                // Whether the button is enabled follows state.canStart, so the view model alone
                // decides when a round can begin.
                StartCta(state.canStart, junior) { vm.start() }

                // The history section and its top spacing appear only when there is at least one
                // record. An empty history leaves no heading behind.
                if (state.history.isNotEmpty()) {
                    Spacer(Modifier.height(36.dp))
                    RecentPractices(state.history, vm)
                }
                Spacer(Modifier.height(18.dp))
            }
        }
    }
}

@Composable
private fun HomeHeader(state: PracticeState, junior: Boolean) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The mascot is 132.dp in junior mode and 100.dp otherwise, and it floats through mjFloat
        // with that modifier's default settings.
        MunjaMascotDisc(
            Modifier.mjFloat(),
            size = if (junior) 132.dp else 100.dp,
            elevation = 16.dp,
        )
        Spacer(Modifier.width(20.dp))
        // The text column takes all leftover width through weight(1f), so the streak chip, when
        // shown, is pushed to the trailing edge.
        Column(Modifier.weight(1f)) {
            Text(
                if (junior) "What shall we practice?" else "What do you want to practice?",
                color = textInk, fontSize = 34.sp, fontWeight = FontWeight.Bold,
                fontFamily = baloo, lineHeight = 40.sp,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = if (junior) "Type a topic and Munja will make you a quick round of questions."
                else "Type a topic and Munja will build a round of questions for it.",
                color = muted, fontSize = 15.5f.sp, fontFamily = inter, lineHeight = 22.sp,
            )
        }
        // The streak chip and its spacer are both gated on state.showStreak, so no gap is left
        // when it is hidden.
        if (state.showStreak) {
            Spacer(Modifier.width(16.dp))
            StreakChip(state.streakDays)
        }
    }
}

/** The topic input, with an inline Start button when [showStart] is true. */
@Composable
fun TopicField(state: PracticeState, vm: PracticeViewModel, showStart: Boolean) {
    // The text box gets weight(1f), so when the inline Start button is present it keeps its
    // natural width and the input shrinks to fit.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.weight(1f).clayPressed(inputFill, RoundedCornerShape(24.dp))
                .height(66.dp).padding(horizontal = 22.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // BasicTextField has no placeholder of its own, so the hint is drawn underneath it in
            // the same Box while the topic is empty. The field is stacked on top because it comes
            // later in the Box.
            if (state.topic.isEmpty()) {
                Text(
                    text = "Photosynthesis · Fractions · The Mughal Empire",
                    color = faint, fontSize = 15.5f.sp, fontFamily = inter, maxLines = 1,
                )
            }
            // The field shows state.topic, and each edit goes to vm.onTopicChanged, so the text
            // only changes once the view model updates state. The keyboard's Go key calls
            // vm.start() just as the Start buttons do.
            BasicTextField(
                value = state.topic,
                onValueChange = vm::onTopicChanged,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = textInk, fontSize = 16.5f.sp, fontWeight = FontWeight.Medium, fontFamily = inter),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = { vm.start() }),
                singleLine = true,
                cursorBrush = SolidColor(practiceAccent),
            )
        }
        // The inline button uses the same enabled rule as StartCta: taps are gated by
        // state.canStart through mjSquish, and the button is drawn at 45% alpha while it cannot
        // start.
        if (showStart) {
            Row(
                Modifier.mjSquish(onClick = { vm.start() }, enabled = state.canStart)
                    .graphicsLayer { alpha = if (state.canStart) 1f else 0.45f }
                    .clayPracticeCta()
                    .height(66.dp).padding(horizontal = 26.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MIcon("spark", 20.dp, Color.White)
                Spacer(Modifier.width(9.dp))
                Text("Start", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = baloo)
            }
        }
    }
}

@Composable
private fun SuggestionStrip(state: PracticeState, model: PracticeViewModel) {
    // With no subjects the whole strip is skipped, including its leading spacer.
    if (state.subjects.isEmpty()) return
    // The open subject index is remembered with state.subjects as its key, so a new subject list
    // resets it to 0. getOrNull still falls back to an empty chapter list if the index is out of
    // range.
    var openSubject by remember(state.subjects) { mutableStateOf(0) }
    val chapters = state.subjects.getOrNull(openSubject)?.chapters ?: emptyList()
    Spacer(Modifier.height(14.dp))
    Row(
        Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 6.dp),
        horizontalArrangement = chipGap,
    ) {
        // Example: with subjects Science and Maths, tapping Maths sets openSubject to 1, and the
        // recomposition shows Maths's chapters below.
        state.subjects.forEachIndexed { i, s ->
            SelectChip(s.name, i == openSubject) { openSubject = i }
        }
    }
    // When the open subject has no chapters, neither the chapter row nor the hint line is shown.
    if (chapters.isNotEmpty()) {
        Spacer(Modifier.height(4.dp))
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 6.dp),
            horizontalArrangement = chipGap,
        ) {
            // Tapping a chapter sends its name through onTopicChanged, replacing whatever topic
            // was typed rather than adding to it.
            chapters.forEach { chapter ->
                Text(
                    chapter,
                    color = labelMuted, fontSize = 13.5f.sp, fontWeight = FontWeight.Medium, fontFamily = inter,
                    modifier = Modifier.mjTap { model.onTopicChanged(chapter) }
                        .clayChip(surfaceWhite, clayShade, CircleShape)
                        .padding(horizontal = 15.dp, vertical = 9.dp),
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        Text("Ideas for your class — tap one, or type your own.", color = faint, fontSize = 12.5f.sp, fontFamily = inter)
    }
}

@Composable
private fun CountPicker(count: Int, wide: Boolean = false, onChange: (Int) -> Unit) {
    // When wide is true the pill fills the available width, and each option later takes weight(1f)
    // inside this Row's scope.
    Row(
        Modifier.clayPressed(inputFill, CircleShape)
            .then(if (wide) Modifier.fillMaxWidth() else Modifier)
            .padding(5.dp),
    ) {
        // The options come from PracticeLimits.COUNT_OPTIONS. Only the option equal to count gets
        // the tinted chip and the ink colour, so a count not in that list leaves none highlighted.
        PracticeLimits.COUNT_OPTIONS.forEach { n ->
            val on = n == count
            Text(
                n.toString(),
                color = if (on) practiceInk else muted,
                fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter,
                textAlign = if (wide) TextAlign.Center else TextAlign.Start,
                modifier = Modifier.mjTap { onChange(n) }
                    .then(if (on) Modifier.clayChip(practiceTint, practiceInk, CircleShape) else Modifier)
                    .then(if (wide) Modifier.weight(1f) else Modifier)
                    .padding(horizontal = 17.dp, vertical = 10.dp),
            )
        }
    }
}

@Composable
private fun StartCta(enabled: Boolean, junior: Boolean, onStart: () -> Unit) {
    // mjSquish receives the enabled flag for input, while graphicsLayer dims the button to 0.45
    // alpha. Both read the same flag, so the look and the behaviour stay in step.
    Row(
        Modifier.fillMaxWidth().mjSquish(onClick = onStart, enabled = enabled)
            .graphicsLayer { alpha = if (enabled) 1f else 0.45f }
            .clayPracticeCta(RoundedCornerShape(33.dp), 16.dp)
            .height(66.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MIcon("spark", 22.dp, Color.White)
        Spacer(Modifier.width(11.dp))
        Text(
            if (junior) "Start practice!" else "Start practice",
            color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = baloo,
        )
    }
}

@Composable
private fun RecentPractices(list: List<PracticeRecord>, model: PracticeViewModel) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        Text("Recent practice", color = textInk, fontSize = 21.sp, fontWeight = FontWeight.Bold, fontFamily = baloo)
        Spacer(Modifier.height(14.dp))
        // Only the first PracticeLimits.HISTORY_ON_SETUP records are shown, in the order the list
        // already has.
        list.take(PracticeLimits.HISTORY_ON_SETUP).forEach { record ->
            Row(
                Modifier.fillMaxWidth().padding(bottom = 12.dp)
                    .mjTap { model.goAgain(record) }
                    .clayCard(RoundedCornerShape(22.dp), elevation = 10.dp)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.clayChip(practiceTint, practiceInk, RoundedCornerShape(13.dp)).size(40.dp),
                    contentAlignment = Alignment.Center,
                ) { MIcon("cards", 20.dp, practiceAccent) }
                Spacer(Modifier.width(13.dp))
                Column(Modifier.weight(1f)) {
                    // Long topics are cut to one line, so each card keeps its height.
                    Text(record.topic, color = textInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter, maxLines = 1)
                    // Example: a record with firstTryCorrect 7 and total 10 reads as its level
                    // label followed by "· 7 of 10 first try".
                    Text(
                        "${difficultyLabel(record.difficulty)} · ${record.firstTryCorrect} of ${record.total} first try",
                        color = faint, fontSize = 12.5f.sp, fontFamily = inter,
                    )
                }
                Spacer(Modifier.width(12.dp))
                Text(
                    "Go again",
                    color = practiceInk, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = inter,
                    modifier = Modifier.clayChip(practiceTint, practiceInk, CircleShape)
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                )
            }
        }
    }
}
