package com.gardetia.munja.core.practice

/**
 * Pure, immutable engine behind one practice round.
 *
 * Every transition returns a new instance, never an in-place mutation. State is the question [queue]
 * (front = the current question), per-question miss counts, the first-try-correct set, the learned set
 * and the settled set (questions resolved for this round).
 *
 * Transitions:
 * - [submit] judges the current question against the raw [AnswerInput] and returns the new state with
 *   a [Judgement] to display, deferring the queue change:
 *   - correct, first try → settled, first-try-correct;
 *   - correct, after a miss → settled only;
 *   - wrong, first miss → one miss (not settled — a retry will follow);
 *   - wrong, repeatedly → counts as [ReviewRow.learned] and is settled.
 * - [next] moves past the pending judgement: the current question leaves the front and, unless it is
 *   settled, re-enters the queue at the back.
 */
class QuizSession private constructor(
    private val questions: List<PracticeQuestion>,
    private val queue: List<Int>,
    private val misses: Map<Int, Int>,
    private val firstTryOk: Set<Int>,
    private val learnedSet: Set<Int>,
    /** Questions resolved for this round: answered correctly, or missed a second time. */
    private val settled: Set<Int>,
    /** The judgement on screen awaiting [next], or null when the screen is taking an answer. */
    val pending: Judgement?,
) {
    /** Total questions in the round. */
    val total: Int get() = questions.size

    /** Questions still to answer (front of the queue first). */
    val remaining: Int get() = queue.size

    /** Questions resolved so far (answered correctly, or missed a second time). */
    val resolved: Int get() = settled.size

    /** The round's progress toward finished, 0f..1f — settled questions over the total. */
    val progress: Float get() = if (total == 0) 1f else resolved.toFloat() / total

    /** The 1-based number of the question on screen. */
    val questionNumber: Int get() = if (total == 0) 0 else (total - queue.size + 1).coerceIn(1, total)

    /** True once the queue is empty. */
    val done: Boolean get() = queue.isEmpty()

    /** Questions answered correctly on the first try. */
    val firstTryCorrect: Int get() = firstTryOk.size

    /** Questions missed more than once this round. */
    val learnedCount: Int get() = learnedSet.size

    /** The index (into the round's questions) of the current question, or null when the round is done. */
    val currentIndex: Int? get() = queue.firstOrNull()

    /** The question on screen, or null when the round is done. */
    val current: PracticeQuestion? get() = queue.firstOrNull()?.let { questions[it] }

    /**
     * Judges the current question against what the student gave. A no-op while a [pending] judgement
     * is unresolved (the student must choose "next" first).
     *
     * @throws IllegalStateException when the round is done or [input] isn't the current question's type.
     */
    fun submit(input: AnswerInput): QuizSession {
        // A second submit before next() is ignored, so a double tap can't count one answer twice
        // or add a second miss.
        if (pending != null) return this
        val q = current ?: error("submit() after the round finished")
        // The queue front is the index used as the key in misses, firstTryOk, learnedSet and
        // settled; q alone can't key them, because equal questions may repeat.
        val idx = queue.first()
        val correct = judge(q, input)
        // Each branch keeps queue unchanged, so current stays on screen under the judgement until
        // next() moves it.
        val priorMisses = misses[idx] ?: 0
        return when {
            // Only a correct answer with no earlier miss counts toward the first-try score.
            correct && priorMisses == 0 -> QuizSession(
                questions = questions,
                queue = queue,
                misses = misses,
                firstTryOk = firstTryOk + idx,
                learnedSet = learnedSet,
                settled = settled + idx,
                pending = Judgement(true, correctAnswerText(q), q.explanation, revealed = false, requeued = false),
            )

            // A correct retry settles the question without first-try credit; learnedSet is
            // untouched, so a question right on its second attempt is not marked learned.
            correct -> QuizSession(
                questions = questions,
                queue = queue,
                misses = misses,
                firstTryOk = firstTryOk,
                learnedSet = learnedSet,
                settled = settled + idx,
                pending = Judgement(true, correctAnswerText(q), q.explanation, revealed = false, requeued = false),
            )

            // The first miss is recorded but the question stays unsettled, so next() sends it to
            // the back for one retry.
            priorMisses == 0 -> QuizSession(
                questions = questions,
                queue = queue,
                misses = misses + (idx to 1),
                firstTryOk = firstTryOk,
                learnedSet = learnedSet,
                settled = settled,
                pending = Judgement(false, correctAnswerText(q), q.explanation, revealed = false, requeued = true),
            )

            else -> QuizSession(
                questions = questions,
                queue = queue,
                misses = misses + (idx to priorMisses + 1),
                firstTryOk = firstTryOk,
                learnedSet = learnedSet + idx,
                settled = settled + idx,
                pending = Judgement(false, correctAnswerText(q), q.explanation, revealed = true, requeued = false),
            )
        }
    }

    /**
     * Moves past the pending judgement. The current question leaves the front; an unsettled one
     * re-enters the queue at the back, a settled one advances for good. No-op with no pending
     * judgement.
     */
    fun next(): QuizSession {
        // With no judgement on screen the student hasn't answered yet, so nothing may advance.
        if (pending == null) return this
        // The question is dropped here and re-appended at the back only when unsettled; a settled
        // one leaves the queue for good, so the round ends when every index is settled.
        val idx = queue.firstOrNull() ?: return this
        val rest = queue.drop(1)
        return QuizSession(
            questions = questions,
            queue = if (idx in settled) rest else rest + idx,
            misses = misses,
            firstTryOk = firstTryOk,
            learnedSet = learnedSet,
            settled = settled,
            pending = null,
        )
    }

    /** The per-question breakdown for the round summary (first-try correctness + learned flag). */
    fun summary(): QuizSummary = QuizSummary(
        total = questions.size,
        firstTryCorrect = firstTryOk.size,
        rows = questions.mapIndexed { index, q ->
            ReviewRow(question = q, firstTry = index in firstTryOk, learned = index in learnedSet)
        },
    )

    /**
     * A mismatched input type throws instead of counting as wrong, so a wiring mistake can't
     * silently cost the student a miss.
     */
    private fun judge(q: PracticeQuestion, input: AnswerInput): Boolean = when (q) {
        is PracticeQuestion.Mcq ->
            (input as? AnswerInput.McqChoice ?: wrongInputType(q, input)).index == q.correctIndex
        is PracticeQuestion.TrueFalse ->
            (input as? AnswerInput.TfChoice ?: wrongInputType(q, input)).value == q.answer
        is PracticeQuestion.FillBlank -> {
            // Typed text and every accepted answer pass through the same normalizeAnswer, so "
            // Paris " matches "paris".
            val typed = normalizeAnswer((input as? AnswerInput.BlankText ?: wrongInputType(q, input)).text)
            // A blank entry is never correct, even if an accepted answer normalizes to empty.
            typed.isNotEmpty() && q.answers.any { normalizeAnswer(it) == typed }
        }
        is PracticeQuestion.Match ->
            (input as? AnswerInput.MatchOutcome ?: wrongInputType(q, input)).mismatchCount == 0
    }

    /**
     * An out-of-range correctIndex or an empty answers list gives empty text rather than throwing.
     */
    private fun correctAnswerText(q: PracticeQuestion): String = when (q) {
        is PracticeQuestion.Mcq -> q.options.getOrNull(q.correctIndex).orEmpty()
        is PracticeQuestion.TrueFalse -> if (q.answer) "True" else "False"
        is PracticeQuestion.FillBlank -> q.answers.firstOrNull().orEmpty()
        is PracticeQuestion.Match -> q.pairs.joinToString(" · ") { "${it.left} — ${it.right}" }
    }

    /**
     * Returning Nothing lets the elvis in judge type-check the cast.
     */
    private fun wrongInputType(q: PracticeQuestion, input: AnswerInput): Nothing =
        error("${input.javaClass.simpleName} is not a valid answer for ${q.javaClass.simpleName}")

    /**
     * Both factories start every question unanswered, with the queue in list order 0..n-1.
     */
    companion object {
        /** Starts a fresh round over an authored [quiz] — its questions in their authored order. */
        fun of(quiz: Quiz): QuizSession = ofQuestions(quiz.questions)

        /** Starts a fresh round over an already-sequenced [questions] list, in the given order. */
        fun ofQuestions(questions: List<PracticeQuestion>): QuizSession = QuizSession(
            questions = questions,
            queue = questions.indices.toList(),
            misses = emptyMap(),
            firstTryOk = emptySet(),
            learnedSet = emptySet(),
            settled = emptySet(),
            pending = null,
        )
    }
}
