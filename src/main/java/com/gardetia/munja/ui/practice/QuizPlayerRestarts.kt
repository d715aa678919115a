/*
 * Holds small helpers for the practice quiz screen. One reads the feedback judgement out of a
 * MutableState, and the others write a new value into one, which is how Compose readers of that
 * state learn of the change. The remaining functions each call one composable again, such as
 * AnswerArea, FeedbackBanner, MatchBoard, QuizPlayer or ReactingMascot, with the same arguments
 * and the supplied Composer. No state is shared between them, and the order of calls does not
 * matter.
 */
package com.gardetia.munja.ui.practice

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.gardetia.munja.core.practice.Judgement
import com.gardetia.munja.core.practice.PracticeQuestion
import com.gardetia.munja.core.practice.PracticeState
import com.gardetia.munja.core.practice.QuizSession
import com.gardetia.munja.core.theme.ThemeTier

// ── Restart wrappers ──────────────────────────────────────────────
// Each one re-invokes its composable with the caller's changed flags
// marked as forced; the flags passed in by the scope are ignored.

private fun restartAnswerArea(
  question: PracticeQuestion,
  index: Int,
  answered: Boolean,
  judgement: Judgement,
  onAnswer: (AnswerInput) -> Unit,
  changed: Int,
  composer: Composer,
  scopeFlags: Int,
) {
  // changed or 1 sets only bit 0 and keeps every other bit. For changed = 6 (binary 110) the value
  // becomes 7 (111), while an already odd value such as 7 stays 7. updateChangedFlags then adjusts
  // that result before AnswerArea receives it.
  AnswerArea(question, index, answered, judgement, onAnswer, composer, updateChangedFlags(changed or 1))
}

private fun restartCheckCta(enabled: Boolean, onClick: () -> Unit, changed: Int, composer: Composer, scopeFlags: Int) {
  CheckCta(enabled, onClick, composer, updateChangedFlags(changed or 1))
}

private fun restartFeedbackBannerEarly(
  judgement: Judgement,
  visible: Boolean,
  modifier: Modifier,
  onNext: () -> Unit,
  changed: Int,
  composer: Composer,
  scopeFlags: Int,
) {
  // This makes the same call as restartFeedbackBanner below, so either wrapper produces an
  // identical FeedbackBanner invocation.
  FeedbackBanner(judgement, visible, modifier, onNext, composer, updateChangedFlags(changed or 1))
}

private fun restartFeedbackBanner(
  judgement: Judgement,
  visible: Boolean,
  modifier: Modifier,
  onNext: () -> Unit,
  changed: Int,
  composer: Composer,
  scopeFlags: Int,
) {
  FeedbackBanner(judgement, visible, modifier, onNext, composer, updateChangedFlags(changed or 1))
}

private fun restartMatchBoard(
  match: PracticeQuestion.Match,
  index: Int,
  answered: Boolean,
  onAnswer: (AnswerInput) -> Unit,
  changed: Int,
  composer: Composer,
  scopeFlags: Int,
) {
  MatchBoard(match, index, answered, onAnswer, composer, updateChangedFlags(changed or 1))
}

private fun restartMatchChip(
  text: String,
  selected: Boolean,
  matched: Boolean,
  index: Int,
  wrong: Boolean,
  onClick: () -> Unit,
  changed: Int,
  composer: Composer,
  scopeFlags: Int,
) {
  // The call passes the Composer before the flags, the reverse of this wrapper's own parameter
  // order.
  MatchChip(text, selected, matched, index, wrong, onClick, composer, updateChangedFlags(changed or 1))
}

private fun restartOptionCard(
  modifier: Modifier,
  text: String,
  state: OptionState,
  selected: Boolean,
  checked: Boolean,
  onClick: () -> Unit,
  changed: Int,
  composer: Composer,
  scopeFlags: Int,
) {
  OptionCard(modifier, text, state, selected, checked, onClick, composer, updateChangedFlags(changed or 1))
}

private fun restartPlayerTopBar(
  session: QuizSession,
  judgement: Judgement,
  index: Int,
  showHint: Boolean,
  onLeave: () -> Unit,
  changed: Int,
  composer: Composer,
  scopeFlags: Int,
) {
  PlayerTopBar(session, judgement, index, showHint, onLeave, composer, updateChangedFlags(changed or 1))
}

private fun restartQuestionCard(question: PracticeQuestion, changed: Int, composer: Composer, scopeFlags: Int) {
  QuestionCard(question, composer, updateChangedFlags(changed or 1))
}

private fun restartQuizPlayerEarly(
  scope: BoxScope,
  state: PracticeState,
  session: QuizSession,
  tier: ThemeTier,
  vm: PracticeViewModel,
  onLeave: () -> Unit,
  changed: Int,
  composer: Composer,
  scopeFlags: Int,
) {
  // This makes the same call as restartQuizPlayer below, with the BoxScope passed first just as
  // QuizPlayer expects it.
  QuizPlayer(scope, state, session, tier, vm, onLeave, composer, updateChangedFlags(changed or 1))
}

private fun restartQuizPlayer(
  scope: BoxScope,
  state: PracticeState,
  session: QuizSession,
  tier: ThemeTier,
  vm: PracticeViewModel,
  onLeave: () -> Unit,
  changed: Int,
  composer: Composer,
  scopeFlags: Int,
) {
  QuizPlayer(scope, state, session, tier, vm, onLeave, composer, updateChangedFlags(changed or 1))
}

private fun restartReactingMascot(
  judgement: Judgement,
  index: Int,
  active: Boolean,
  changed: Int,
  composer: Composer,
  scopeFlags: Int,
) {
  // ReactingMascot gets judgement, index and active unchanged, and only the flags are rewritten.
  ReactingMascot(judgement, index, active, composer, updateChangedFlags(changed or 1))
}
