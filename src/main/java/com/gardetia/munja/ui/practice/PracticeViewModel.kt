package com.gardetia.munja.ui.practice

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.gardetia.munja.core.ports.PracticeRecord
import com.gardetia.munja.core.ports.PracticeStore
import com.gardetia.munja.core.practice.AnswerInput
import com.gardetia.munja.core.practice.Difficulty
import com.gardetia.munja.core.practice.PracticeController
import com.gardetia.munja.core.practice.PracticeEvent
import com.gardetia.munja.core.practice.PracticeGenResult
import com.gardetia.munja.core.practice.PracticeLimits
import com.gardetia.munja.core.practice.PracticeReducer
import com.gardetia.munja.core.practice.PracticeState
import com.gardetia.munja.core.practice.PracticeStatus
import com.gardetia.munja.core.practice.PracticeTopicsResult
import com.gardetia.munja.core.practice.streakDays
import com.gardetia.munja.core.session.Session

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 연습 화면 상태 관리. 백엔드 호출마다 [Session]을 실어 나르고 갱신된 세션을 이어받는다.
 *
 * 역할: 문제 생성 orchestration(loading→quiz|error|out_of_scope|limited)과 "다음→끝" 감지로
 * 결과 기록을 담당한다. 순수 상태 전이는 [PracticeReducer], 결과 계수는
 * [com.gardetia.munja.core.practice.QuizSummary] 가 맡고, 이 클래스는 suspend 포트 호출과
 * [nowMillis] 의 시각 캡처만 한다.
 *
 * 만료: 생성 결과가 [PracticeGenResult.SessionExpired]면 [onExpired]를 호출한다.
 * 라운드가 끝나면 [PracticeRecord]를 [store]에 기록한다.
 */
class PracticeViewModel(
    private val controller: PracticeController,
    private val store: PracticeStore,
    private var session: Session,
    /** 기록 시각 주입. id/기록 시각과 streak 계산에 쓴다. */
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    /** 생성 중 세션 만료 시 호출된다. */
    private val onExpired: () -> Unit,
) : ViewModel() {

    private val _state = MutableStateFlow(PracticeState())
    val state: StateFlow<PracticeState> = _state

    val grade: Int get() = session.grade

    /** 기록 목록과 주제 제안을 먼저 불러온다. */
    init {
        // The two loads run in separate coroutines, so a slow topic request does not hold back the
        // history.
        viewModelScope.launch { refreshHistory() }
        viewModelScope.launch { loadTopics() }
    }

    fun onTopicChanged(text: String) {
        _state.value = PracticeReducer.reduce(_state.value, PracticeEvent.TopicChanged(text))
    }

    fun onCountChanged(count: Int) {
        _state.value = PracticeReducer.reduce(_state.value, PracticeEvent.CountChanged(count))
    }

    fun onDifficultyChanged(difficulty: Difficulty) {
        _state.value = PracticeReducer.reduce(_state.value, PracticeEvent.DifficultyChanged(difficulty))
    }

    fun start() = generate(PracticeEvent.StartRequested)

    // Retry uses the same start event as start, so the current topic, count and difficulty are
    // resent.
    fun retry() = generate(PracticeEvent.StartRequested)

    /** 끝난 문제 다시 풀기 — 생성 새로 요청. */
    fun playAgain() = generate(PracticeEvent.PlayAgain)

    /** 기록의 주제+개수+난이도를 채워 넣고 바로 다시 생성한다. */
    fun goAgain(record: PracticeRecord) {
        // Chain the reducers on a local value so observers see only the final combined state, not
        // the intermediate ones.
        val withTopic = PracticeReducer.reduce(_state.value, PracticeEvent.TopicChanged(record.topic))
        val withCount = PracticeReducer.reduce(withTopic, PracticeEvent.CountChanged(record.requestedCount))
        val withDifficulty = PracticeReducer.reduce(withCount, PracticeEvent.DifficultyChanged(record.difficulty))
        _state.value = withDifficulty
        generate(PracticeEvent.StartRequested)
    }

    /**
     * 뒤로 — 생성 중이면 코루틴 cancel(결과가 늦게 돌아와 setup 을 덮지 않게).
     * 상태 복귀는 [PracticeReducer] BackToSetup 전이로.
     */
    fun cancelGeneration() {
        genJob?.cancel()
        genJob = null
        backToSetup()
    }

    /**
     * setup 복귀. 실제 전이는 [PracticeReducer.reduce]의 BackToSetup. 생성 중 뒤로는
     * [cancelGeneration]이 코루틴-cancel 과 같이 수행한다.
     */
    fun backToSetup() {
        _state.value = PracticeReducer.reduce(_state.value, PracticeEvent.BackToSetup)
    }

    private var genJob: Job? = null

    fun submit(input: AnswerInput) {
        _state.value = PracticeReducer.reduce(_state.value, PracticeEvent.AnswerSubmitted(input))
    }

    fun continueAfterFeedback() {
        val current = _state.value
        val advanced = PracticeReducer.reduce(current, PracticeEvent.ContinueTapped)
        // Completion is checked on the state after ContinueTapped, so the final answer's feedback
        // has already been shown.
        val playing = advanced.status as? PracticeStatus.Playing
        // 모든 문항이 끝났으면 결과 단계로 넘어가며 기록한다.
        if (playing != null && playing.session.done) {
            finishRound(advanced)
        } else {
            _state.value = advanced
        }
    }

    private fun generate(startEvent: PracticeEvent) {
        // The trimmed topic is what gets sent. A blank topic returns silently and leaves the state
        // untouched, so no Loading is shown.
        val topic = _state.value.topic.trim()
        if (topic.isBlank()) return
        // Switch to Loading before launching, because the launched coroutine drops its result
        // unless the status is still Loading.
        _state.value = PracticeReducer.reduce(_state.value, startEvent) // → Loading
        val count = _state.value.count
        val difficulty = _state.value.difficulty
        // This is one shared field, so a newer generate overwrites it. finishRound records
        // whatever count the latest request asked for.
        requestedCount = count // 결과 round 의 요청 건수
        genJob?.cancel() // 연타 — 이전 생성 취소, 최신 결과만 반영
        genJob = viewModelScope.launch {
            val result = controller.generate(session, topic, count, difficulty)
            // Take the refreshed session before the Loading check, so a later call still uses it
            // even when this result is discarded because the user left Loading.
            if (result is PracticeGenResult.Ready) session = result.session
            // 비동기 생성 중 사용자가 뒤로 / 새 생성으로 상태를 떠났을 수 있다 — 더는 Loading 이
            // 아니면 결과를 반영하지 않는다(그리고 만료도 올리지 않는다).
            if (_state.value.status != PracticeStatus.Loading) return@launch
            when (result) {
                is PracticeGenResult.Ready ->
                    _state.value = PracticeReducer.reduce(_state.value, PracticeEvent.QuizLoaded(result.quiz))
                is PracticeGenResult.OutOfScope ->
                    _state.value = PracticeReducer.reduce(_state.value, PracticeEvent.WentOutOfScope(result.message))
                is PracticeGenResult.Limited ->
                    _state.value = PracticeReducer.reduce(_state.value, PracticeEvent.WentLimited(result.message))
                // 만료 — 상위에 알린다.
                PracticeGenResult.SessionExpired -> onExpired()
                is PracticeGenResult.Error ->
                    _state.value = PracticeReducer.reduce(_state.value, PracticeEvent.Failed(result.reason))
            }
        }
    }

    // This default applies only if a round finishes before any generate has set the count.
    private var requestedCount = PracticeLimits.DEFAULT_COUNT

    /** 결과 단계 진입(다음→끝) 시 1회 — 정답률 기록 저장 + 기록 목록 재조회. */
    private fun finishRound(afterContinue: PracticeState) {
        // If the round did not end in Playing, nothing is recorded or saved.
        val playing = (afterContinue.status as? PracticeStatus.Playing) ?: return
        val summary = playing.session.summary()
        // The state moves to results right away. The record below is built from afterContinue, the
        // state before RoundFinished, so the quiz's topic and difficulty are still there.
        _state.value = PracticeReducer.reduce(afterContinue, PracticeEvent.RoundFinished)
        val recorded = nowMillis()
        // The id is derived from the timestamp, e.g. 1700000000000 gives "pr-1700000000000". Two
        // rounds finished in the same millisecond would get the same id.
        val record = PracticeRecord(
            "pr-$recorded",
            afterContinue.quiz?.topic ?: afterContinue.topic,
            afterContinue.quiz?.difficulty ?: afterContinue.difficulty,
            summary.total,
            summary.firstTryCorrect,
            recorded,
            requestedCount, // 요청했던 문항 수
        )
        // 저장 후 재조회로 목록·streak 갱신.
        viewModelScope.launch {
            // Save under the session's current studentId, which may have been refreshed by an
            // earlier generate.
            store.save(session.studentId, record)
            refreshHistory()
        }
    }

    private suspend fun refreshHistory() {
        val records = store.list(session.studentId)
        // Reduce against the current value read after the suspend, so edits made while the list
        // was loading are kept.
        _state.value = PracticeReducer.reduce(
            _state.value,
            PracticeEvent.HistoryLoaded(records, streakDays(records, nowMillis())),
        )
    }

    private suspend fun loadTopics() {
        when (val result = controller.topics(session)) {
            is PracticeTopicsResult.Ready -> {
                // The session is replaced only on Ready. After an expiry or error the old session
                // is kept, and onExpired is not called here.
                session = result.session
                _state.value = PracticeReducer.reduce(
                    _state.value, PracticeEvent.TopicsLoaded(result.subjects),
                )
            }
            // 만료·에러: 주제 제안 없이 진행한다.
            PracticeTopicsResult.SessionExpired,
            is PracticeTopicsResult.Error,
                -> { /* 칩 없이 진행 — 자유입력으로 계속 */ }
        }
    }
}
