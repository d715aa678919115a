/*
 * Serves practice quizzes and a topic catalogue from fixed in-memory data through the PracticeApi
 * port, after a short coroutine pause. generate clamps the requested count and fills that many
 * slots by walking POOL with a wrapping index. It optionally overrides each question's difficulty
 * through withDifficulty, then wraps the result in an Ok outcome. topics returns SAMPLE_TOPICS
 * unchanged. Both methods only read the companion's lists, so calls need no set order, share no
 * mutable state and never return anything but Ok.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.ports.PracticeApi
import com.gardetia.munja.core.ports.PracticeGenerateOutcome
import com.gardetia.munja.core.ports.PracticeTopicsOutcome
import com.gardetia.munja.core.practice.Difficulty
import com.gardetia.munja.core.practice.MatchPair
import com.gardetia.munja.core.practice.PracticeLimits
import com.gardetia.munja.core.practice.PracticeQuestion
import com.gardetia.munja.core.practice.Quiz
import com.gardetia.munja.core.practice.SubjectTopics
import kotlinx.coroutines.delay

/**
 * Offline practice — generates a quiz from a built-in sample question bank.
 * Every question format is represented in the bank.
 */
class SamplePracticeApi : PracticeApi {

    /**
     * Builds the quiz from POOL alone, whatever topic is passed, and the subject is always
     * Science. For example, if 6 lies within the limits, a count of 6 with HARD gives POOL[0] to
     * POOL[5] (Mcq, TrueFalse, FillBlank, Match, Mcq, TrueFalse), each restamped HARD.
     */
    override suspend fun generate(
        idToken: String,
        topic: String,
        count: Int,
        difficulty: Difficulty,
    ): PracticeGenerateOutcome {
        // delay suspends without blocking a thread and is cancellable, so cancelling the calling
        // coroutine during this pause ends the call with CancellationException and no outcome.
        delay(GENERATE_DELAY_MS) // a short pause before answering

        // Out-of-range requests are pulled to the nearest limit instead of failing, so a zero or
        // negative count still yields MIN_COUNT questions. The size may exceed POOL.size, and the
        // modulo below then wraps: with a size of 16, slots 14 and 15 reuse POOL[0] and POOL[1],
        // so repeats are the same question objects.
        val size = count.coerceIn(PracticeLimits.MIN_COUNT, PracticeLimits.MAX_COUNT)
        // Cycle the pool so one of every format is present first, then repeat.
        val questions = List(size) { POOL[it % POOL.size] }
            .map { q -> if (difficulty == Difficulty.MIXED) q else q.withDifficulty(difficulty) }

        // The quiz carries the requested difficulty even for MIXED, where its questions keep the
        // varied difficulties written in POOL. An empty or whitespace-only topic is titled
        // Photosynthesis.
        return PracticeGenerateOutcome.Ok(
            Quiz(
                topic = topic.ifBlank { "Photosynthesis" },
                subject = "Science",
                difficulty = difficulty,
                questions = questions,
            ),
        )
    }

    /**
     * Returns the same SAMPLE_TOPICS list on every call after a shorter pause than generate; these
     * topics are not linked to the questions generate hands out.
     */
    override suspend fun topics(idToken: String): PracticeTopicsOutcome {
        delay(TOPICS_DELAY_MS)
        return PracticeTopicsOutcome.Ok(SAMPLE_TOPICS)
    }

    /**
     * The delays and lists are public and shared by every instance; the lists come from listOf and
     * are read-only through these references.
     */
    companion object {
        /**
         * Milliseconds; generate waits three times as long as topics.
         */
        const val GENERATE_DELAY_MS = 1200L
        const val TOPICS_DELAY_MS = 400L

        /**
         * Four subjects, each with its own topic titles, returned in this order.
         */
        val SAMPLE_TOPICS = listOf(
            SubjectTopics(
                "Science", listOf("Nutrition in Plants", "Nutrition in Animals", "Heat", "Acids, Bases and Salts", "Weather, Climate and Adaptations"),
            ),
            SubjectTopics(
                "Mathematics", listOf("Integers", "Fractions and Decimals", "Data Handling", "Simple Equations", "Lines and Angles"),
            ),
            SubjectTopics(
                "Social Science", listOf("Tracing Changes Through a Thousand Years", "New Kings and Kingdoms", "Our Environment", "Role of the Government in Health"),
            ),
            SubjectTopics(
                "English", listOf("Three Questions", "The Squirrel", "A Gift of Chappals", "Tenses and Verbs"),
            ),
        )

        /** Fourteen questions across all four formats and all three difficulties. */
        val POOL = listOf(
            PracticeQuestion.Mcq(
                prompt = "Which gas do plants take in from the air to make their food?",
                options = listOf("Oxygen", "Carbon dioxide", "Nitrogen", "Hydrogen"),
                correctIndex = 1,
                explanation = "Leaves drink in carbon dioxide through tiny pores called stomata.",
                difficulty = Difficulty.EASY,
            ),
            PracticeQuestion.TrueFalse(
                prompt = "Plants make their own food using sunlight.",
                answer = true,
                explanation = "That is exactly what photosynthesis means — making food from light.",
                difficulty = Difficulty.EASY,
            ),
            PracticeQuestion.FillBlank(
                prompt = "The green colouring that traps sunlight inside a leaf is called ___.",
                answers = listOf("chlorophyll"),
                explanation = "Chlorophyll is what makes leaves look green.",
                difficulty = Difficulty.EASY,
            ),
            PracticeQuestion.Match(
                prompt = "Match each part of the plant to the job it does.",
                pairs = listOf(
                    MatchPair("Root", "Takes in water from the soil"),
                    MatchPair("Leaf", "Makes food using sunlight"),
                    MatchPair("Stem", "Carries water up to the leaves"),
                    MatchPair("Stomata", "Let gases move in and out"),
                ),
                explanation = "Every part has one clear job in feeding the plant.",
                difficulty = Difficulty.EASY,
            ),

            PracticeQuestion.Mcq(
                prompt = "Where inside a leaf cell does photosynthesis mostly happen?",
                options = listOf("In the nucleus", "In the chloroplast", "In the vacuole", "In the cell wall"),
                correctIndex = 1,
                explanation = "Chloroplasts hold the chlorophyll, so they are the kitchen of the cell.",
                difficulty = Difficulty.MEDIUM,
            ),
            PracticeQuestion.TrueFalse(
                prompt = "Photosynthesis releases oxygen into the air.",
                answer = true,
                explanation = "Oxygen is the gas left over once the plant has made its food.",
                difficulty = Difficulty.MEDIUM,
            ),
            PracticeQuestion.FillBlank(
                prompt = "Photosynthesis needs water, carbon dioxide and ___ to work.",
                answers = listOf("sunlight", "light", "sun light"),
                explanation = "Without light energy the leaf cannot cook anything.",
                difficulty = Difficulty.MEDIUM,
            ),
            PracticeQuestion.Mcq(
                prompt = "Which food is stored in a leaf just after photosynthesis?",
                options = listOf("Protein", "Starch", "Fat", "Vitamin C"),
                correctIndex = 1,
                explanation = "Extra sugar is packed away as starch, which is why the iodine test works.",
                difficulty = Difficulty.MEDIUM,
            ),
            PracticeQuestion.Match(
                prompt = "Match each ingredient to where the plant gets it.",
                pairs = listOf(
                    MatchPair("Water", "The soil, through the roots"),
                    MatchPair("Carbon dioxide", "The air, through the stomata"),
                    MatchPair("Light energy", "The sun"),
                    MatchPair("Chlorophyll", "The chloroplasts in the leaf"),
                ),
                explanation = "The leaf gathers everything it needs from just a few places.",
                difficulty = Difficulty.MEDIUM,
            ),

            PracticeQuestion.Mcq(
                prompt = "Why do plants growing in shade often have wider leaves?",
                options = listOf("To hold more water", "To catch more of the little light there is", "To stay warm at night", "To keep insects away"),
                correctIndex = 1,
                explanation = "A wider leaf gives more surface for the small amount of light to land on.",
                difficulty = Difficulty.HARD,
            ),
            PracticeQuestion.TrueFalse(
                prompt = "A plant kept in the dark for two days will still test positive for starch.",
                answer = false,
                explanation = "With no light it makes no new food, so the stored starch gets used up.",
                difficulty = Difficulty.HARD,
            ),
            PracticeQuestion.FillBlank(
                prompt = "The tiny pores on the underside of a leaf are called ___.",
                answers = listOf("stomata", "stoma"),
                explanation = "Stomata open and close to let gases in and out.",
                difficulty = Difficulty.HARD,
            ),
            PracticeQuestion.Mcq(
                prompt = "What is the food made during photosynthesis called?",
                options = listOf("Glucose", "Calcium", "Chlorine", "Protein"),
                correctIndex = 0,
                explanation = "Glucose is a simple sugar the plant burns for energy.",
                difficulty = Difficulty.EASY,
            ),
            PracticeQuestion.TrueFalse(
                prompt = "Roots make food for the plant by photosynthesis.",
                answer = false,
                explanation = "Roots have no chlorophyll — the leaves do all the cooking.",
                difficulty = Difficulty.EASY,
            ),
        )
    }
}

/**
 * Replaces only the difficulty tag, leaving prompt, answers and explanation as written. The when
 * is an expression with no else branch, so a new PracticeQuestion subtype will not compile until
 * it gets its own branch here.
 */
private fun PracticeQuestion.withDifficulty(d: Difficulty): PracticeQuestion = when (this) {
    is PracticeQuestion.Mcq -> copy(difficulty = d)
    is PracticeQuestion.TrueFalse -> copy(difficulty = d)
    is PracticeQuestion.FillBlank -> copy(difficulty = d)
    is PracticeQuestion.Match -> copy(difficulty = d)
}
