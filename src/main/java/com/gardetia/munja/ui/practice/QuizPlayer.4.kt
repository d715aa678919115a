/*
 * Shows the answer controls for one practice question and picks the input UI by question kind.
 * Each kind keeps the learner's provisional answer in Compose state remembered per question index,
 * and passes it to onAnswer only when the check button (or the keyboard's Done action for fill-in)
 * fires. While judgement is null, option cards show only Picked or Idle; once a judgement exists
 * they recolour to Correct or Wrong. Match questions go entirely to MatchBoard.
 */
package com.gardetia.munja.ui.practice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardetia.munja.core.practice.AnswerInput
import com.gardetia.munja.core.practice.Judgement
import com.gardetia.munja.core.practice.PracticeQuestion
import com.gardetia.munja.ui.theme.clayPressed
import com.gardetia.munja.ui.theme.faint
import com.gardetia.munja.ui.theme.inputFill
import com.gardetia.munja.ui.theme.inter
import com.gardetia.munja.ui.theme.practiceAccent
import com.gardetia.munja.ui.theme.textInk

/** Visual state of a single option card. */
private enum class OptionState { Idle, Picked, Correct, Wrong }

// ── answer-state helpers ────────────────────────────────────────────────────
private fun selectedIndex(state: MutableState<Int?>): Int? = state.value
/**
 * These wrappers only read or write the given MutableState; writing one triggers recomposition of
 * whatever read it.
 */
private fun selectIndex(state: MutableState<Int?>, value: Int?) { state.value = value }
private fun selectedFlag(state: MutableState<Boolean?>): Boolean? = state.value
private fun selectFlag(state: MutableState<Boolean?>, value: Boolean?) { state.value = value }
private fun typedText(state: MutableState<String>): String = state.value
private fun setTyped(state: MutableState<String>, value: String) { state.value = value }

// ── answer submit handlers ──────────────────────────────────────────────────
private fun submitOnImeAction(
    enabled: Boolean,
    onAnswer: (AnswerInput) -> Unit,
    state: MutableState<String>,
) {
    // The Done key bypasses CheckCta's enabled flag, so the same enabled and non-blank checks the
    // button uses are repeated here.
    if (enabled && typedText(state).isNotBlank()) {
        onAnswer(AnswerInput.Fill(typedText(state)))
    }
}

/**
 * Sends the text exactly as typed, spaces included, with no checks of its own; blank or disabled
 * input is blocked only because CheckCta is disabled when canCheck is false.
 */
private fun submitFillAnswer(
    onAnswer: (AnswerInput) -> Unit,
    state: MutableState<String>,
) {
    onAnswer(AnswerInput.Fill(typedText(state)))
}

/**
 * index keys every remembered selection, so a new question starts with nothing picked; judgement
 * being non-null switches cards into result colouring.
 */
@Composable
private fun AnswerArea(
    question: PracticeQuestion,
    index: Int,
    enabled: Boolean,
    judgement: Judgement?,
    onAnswer: (AnswerInput) -> Unit,
) {
    when (question) {
        is PracticeQuestion.Mcq -> {
            // Keyed on index so a pick from the previous question does not carry over; starts
            // null, which keeps Check disabled.
            val selected = remember(index) { mutableStateOf<Int?>(null) }
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // withIndex runs before chunked so each card keeps its original option index for
                // comparing with correctIndex; five options give rows [0,1], [2,3], [4].
                question.options.withIndex().chunked(2).forEach { rowItems ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        rowItems.forEach { (i, text) ->
                            val state =
                                if (judgement == null) {
                                    // Before judgement there are only two looks: the currently
                                    // picked card and the rest.
                                    if (selectedIndex(
                                            selected,
                                        ) == i
                                    ) {
                                        OptionState.Picked
                                    } else {
                                        OptionState.Idle
                                    }
                                } else {
                                    // Order matters: the correct option is marked Correct even if
                                    // it was not picked, and a picked card that is also correct
                                    // hits the first branch, so only a picked wrong card becomes
                                    // Wrong.
                                    when {
                                        i == question.correctIndex -> OptionState.Correct
                                        selectedIndex(selected) == i -> OptionState.Wrong
                                        else -> OptionState.Idle
                                    }
                                }
                            // Remembered per state object and option index so each card gets a
                            // stable click lambda across recompositions.
                            val onClick = remember(selected, i) { { selectIndex(selected, i) } }
                            OptionCard(
                                text = text,
                                state = state,
                                flagStyle = false,
                                interactive = enabled,
                                onClick = onClick,
                                modifier = Modifier.weight(1f),
                            )
                        }
                        // With an odd option count the last row holds one card; the weighted
                        // spacer takes the other half so that card stays half width, e.g. three
                        // options leave card 2 beside a spacer.
                        if (rowItems.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
            Spacer(Modifier.height(22.dp))
            // Check needs both the caller's enabled flag and a pick.
            val canCheck = enabled && selectedIndex(selected) != null
            val checkAction =
                remember(selected, onAnswer) {
                    {
                        // With no pick nothing is sent; the trailing Unit makes the lambda's type
                        // () -> Unit instead of the nullable result of let.
                        selectedIndex(selected)?.let {
                            onAnswer(
                                AnswerInput.McqChoice(it),
                            )
                        }
                        Unit
                    }
                }
            CheckCta(enabled = canCheck, onClick = checkAction)
        }

        is PracticeQuestion.TrueFalse -> {
            // Same reset-per-index rule as the multiple-choice selection, with null meaning
            // neither True nor False chosen yet.
            val selected = remember(index) { mutableStateOf<Boolean?>(null) }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // True is listed first, so it is the left card.
                listOf(true, false).forEach { value ->
                    val label = if (value) "True" else "False"
                    val state =
                        if (judgement == null) {
                            if (selectedFlag(
                                    selected,
                                ) == value
                            ) {
                                OptionState.Picked
                            } else {
                                OptionState.Idle
                            }
                        } else {
                            // Same order as multiple choice: the right answer shows Correct
                            // whether picked or not, and only a wrong pick shows Wrong.
                            when {
                                value == question.answer -> OptionState.Correct
                                selectedFlag(
                                    selected,
                                ) == value -> OptionState.Wrong
                                else -> OptionState.Idle
                            }
                        }
                    // Keyed on the state and the card's value so each of the two click lambdas
                    // stays stable.
                    val onClick = remember(selected, value) { { selectFlag(selected, value) } }
                    OptionCard(
                        text = label,
                        state = state,
                        flagStyle = true,
                        interactive = enabled,
                        onClick = onClick,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            Spacer(Modifier.height(22.dp))
            val canCheck = enabled && selectedFlag(selected) != null
            val checkAction =
                remember(selected, onAnswer) {
                    {
                        selectedFlag(selected)?.let {
                            onAnswer(
                                AnswerInput.TfChoice(it),
                            )
                        }
                        Unit
                    }
                }
            CheckCta(enabled = canCheck, onClick = checkAction)
        }

        is PracticeQuestion.FillBlank -> {
            // Text starts empty for each new index, so a previous answer is never pre-filled.
            val typed = remember(index) { mutableStateOf("") }
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth(0.8f)
                        .clayPressed(inputFill, RoundedCornerShape(24.dp))
                        .height(70.dp)
                        .padding(horizontal = 24.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder sits under the field in the same Box and shows only for an empty
                // string; a single space hides it while Check stays disabled.
                if (typedText(typed).isEmpty()) {
                    Text(
                        text = "Type your answer…",
                        color = faint,
                        fontSize = 16.sp,
                        fontFamily = inter,
                    )
                }
                // The Done handler is remembered with enabled among its keys because
                // submitOnImeAction reads the captured enabled value; without that key a cached
                // lambda would keep an old flag after enabled changes.
                BasicTextField(
                    value = typedText(typed),
                    onValueChange = remember(typed) { { value: String -> setTyped(typed, value) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled,
                    textStyle =
                        TextStyle(color = textInk, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter),
                    cursorBrush = SolidColor(practiceAccent),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions =
                        KeyboardActions(
                            onDone =
                                remember<KeyboardActionScope.() -> Unit>(
                                    typed,
                                    onAnswer,
                                    enabled,
                                ) { { submitOnImeAction(enabled, onAnswer, typed) } },
                        ),
                )
            }
            Spacer(Modifier.height(22.dp))
            // isNotBlank, not isNotEmpty, so whitespace-only text cannot be checked with the
            // button.
            val canCheck = enabled && typedText(typed).isNotBlank()
            val checkAction =
                remember(onAnswer, typed) {
                    {
                        // Safe to call unchecked here only because CheckCta receives canCheck,
                        // which already requires enabled and non-blank text.
                        submitFillAnswer(onAnswer, typed)
                        Unit
                    }
                }
            CheckCta(enabled = canCheck, onClick = checkAction)
        }

        is PracticeQuestion.Match -> {
            // Judgement is not passed on, so MatchBoard gets no result state from this function
            // and handles its own selection and check call.
            MatchBoard(question, index, enabled, onAnswer)
        }
    }
}
