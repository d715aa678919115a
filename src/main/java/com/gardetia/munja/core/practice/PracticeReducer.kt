/*
 * Turns each PracticeEvent into a new PracticeState by copying the old one, clamping setup input
 * and moving status through Setup, Loading, Playing, Results and the failure states. The quiz
 * session lives inside Playing, so the answer, continue and finish events act only while playing
 * and otherwise return the state unchanged.
 */
package com.gardetia.munja.core.practice

internal object PracticeReducer {
    /**
     * Input is clamped, not refused: CountChanged(40) stores 25, CountChanged(0) stores 1.
     */
    fun reduce(state: PracticeState, event: PracticeEvent): PracticeState =
        when (event) {
            is PracticeEvent.TopicChanged -> state.copy(topic = event.text.take(PracticeLimits.MAX_TOPIC))
            is PracticeEvent.CountChanged -> state.copy(count = event.count.coerceIn(PracticeLimits.MIN_COUNT, PracticeLimits.MAX_COUNT))
            is PracticeEvent.DifficultyChanged -> state.copy(difficulty = event.difficulty)
            is PracticeEvent.TopicsLoaded -> state.copy(subjects = event.subjects)
            is PracticeEvent.HistoryLoaded -> state.copy(history = event.records, streakDays = event.streakDays)
            // Starting only switches status to Loading; the topic, count and difficulty are kept.
            PracticeEvent.StartRequested -> state.copy(status = PracticeStatus.Loading)
            is PracticeEvent.QuizLoaded -> state.copy(
                quiz = event.quiz,
                status = PracticeStatus.Playing(QuizSession.of(event.quiz)),
            )
            is PracticeEvent.WentOutOfScope -> state.copy(status = PracticeStatus.OutOfScope(event.message))
            is PracticeEvent.WentLimited -> state.copy(status = PracticeStatus.Limited(event.message))
            is PracticeEvent.Failed -> state.copy(status = PracticeStatus.Error(event.message))
            is PracticeEvent.AnswerSubmitted -> (state.status as? PracticeStatus.Playing)
                ?.let { state.copy(status = PracticeStatus.Playing(it.session.submit(event.input))) }
                ?: state
            // Advancing is left to the session; outside Playing the tap is ignored.
            PracticeEvent.ContinueTapped -> (state.status as? PracticeStatus.Playing)
                ?.let { state.copy(status = PracticeStatus.Playing(it.session.next())) }
                ?: state
            PracticeEvent.RoundFinished -> {
                // Status is read into a local so the smart cast to Playing applies.
                val status = state.status
                if (status is PracticeStatus.Playing) {
                    state.copy(status = PracticeStatus.Results(status.session.summary()))
                } else {
                    state
                }
            }
            // Unlike BackToSetup, this keeps the previous quiz in state.
            PracticeEvent.PlayAgain -> state.copy(status = PracticeStatus.Loading)
            // Returning to setup drops the last quiz but keeps the chosen settings.
            PracticeEvent.BackToSetup -> state.copy(status = PracticeStatus.Setup, quiz = null)
        }
}
