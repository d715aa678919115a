/*
 * Implements the practice port over HTTP: each public call builds an OkHttp request carrying the
 * bearer token, suspends on the IO dispatcher through the `await` bridge, then maps the status
 * code to an outcome. Only a 200 body is parsed. Parsing is lenient per item: unusable questions,
 * subjects or chapters are dropped. A body that is malformed as a whole becomes a Failure instead
 * of an exception. The server's difficulty strings and the local enum are converted in both
 * directions through lowercase names.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.ports.PracticeApi
import com.gardetia.munja.core.ports.PracticeGenerateOutcome
import com.gardetia.munja.core.ports.PracticeTopicsOutcome
import com.gardetia.munja.core.practice.Difficulty
import com.gardetia.munja.core.practice.MatchPair
import com.gardetia.munja.core.practice.PracticeQuestion
import com.gardetia.munja.core.practice.Quiz
import com.gardetia.munja.core.practice.SubjectTopics
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * The practice endpoints: `POST /practice` generates a quiz, `GET /practice` lists subjects and
 * chapters. OkHttp + kotlinx Json on the IO dispatcher, a bearer token in the Authorization header,
 * 401 reported as Unauthorized.
 */
class OkHttpPracticeApi(
    private val client: OkHttpClient,
    private val baseUrl: String,
    private val json: Json = Json { ignoreUnknownKeys = true },
) : PracticeApi {

    // Built once and shared by every request body this class sends.
    private val mediaType = "application/json; charset=utf-8".toMediaType()

    override suspend fun generate(
        idToken: String,
        topic: String,
        count: Int,
        difficulty: Difficulty,
    ): PracticeGenerateOutcome = withContext(Dispatchers.IO) {
        // Only IOException is caught here, from the network or from `await`; its message, or a
        // generic text when it has none, becomes the Failure reason.
        try {
            val body = buildJsonObject {
                put("topic", topic)
                put("count", count)
                // The enum name is sent lowercased, e.g. MEDIUM becomes "medium", the same
                // spelling `difficultyOf` accepts when reading a quiz back.
                put("difficulty", difficulty.name.lowercase())
            }.toString().toRequestBody(mediaType)
            val request = Request.Builder()
                .url("$baseUrl/practice")
                .addHeader("Authorization", "Bearer $idToken")
                .post(body)
                .build()
            // The body is read inside `use`, so it is consumed before the response is closed;
            // reading it afterwards would fail.
            client.newCall(request).await().use { response ->
                when (response.code) {
                    // A missing body becomes an empty string, which fails JSON parsing and so
                    // yields Failure("Bad response") rather than a null error.
                    200 -> parseQuiz(response.body?.string().orEmpty())
                    // Any status other than 200 or 401 becomes a Failure naming the code, e.g.
                    // "HTTP 503".
                    401 -> PracticeGenerateOutcome.Unauthorized
                    else -> PracticeGenerateOutcome.Failure("HTTP ${response.code}")
                }
            }
        } catch (e: IOException) {
            PracticeGenerateOutcome.Failure(e.message ?: "network error")
        }
    }

    // Same path as `generate` but with GET, and the same status mapping and error handling.
    override suspend fun topics(idToken: String): PracticeTopicsOutcome = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$baseUrl/practice")
                .addHeader("Authorization", "Bearer $idToken")
                .get()
                .build()
            client.newCall(request).await().use { response ->
                when (response.code) {
                    200 -> parseTopics(response.body?.string().orEmpty())
                    401 -> PracticeTopicsOutcome.Unauthorized
                    else -> PracticeTopicsOutcome.Failure("HTTP ${response.code}")
                }
            }
        } catch (e: IOException) {
            PracticeTopicsOutcome.Failure(e.message ?: "network error")
        }
    }

    // Bridges OkHttp's callback API to a suspending call: it suspends until the callback fires,
    // and cancelling the coroutine cancels the underlying HTTP call.
    private suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { cancel() }
        enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // A response that arrives after cancellation has no receiver, so it is closed here,
                // or by resume's handler when the cancel lands first, to release the connection
                // instead of leaking it.
                if (cont.isCancelled) response.close() else cont.resume(response) { _, _, _ -> response.close() }
            }

            // Cancelling the call makes OkHttp report an IOException here; by then the
            // continuation is already cancelled, so the failure is dropped instead of resuming it
            // a second time.
            override fun onFailure(call: Call, e: IOException) {
                if (!cont.isCancelled) cont.resumeWithException(e)
            }
        })
    }

    // The `status` field picks the branch. When it is absent or has any other value, the body is
    // treated as a quiz.
    private fun parseQuiz(text: String): PracticeGenerateOutcome {
        return runCatching {
            val root = json.parseToJsonElement(text).jsonObject
            when (root["status"]?.jsonPrimitive?.contentOrNull) {
                "out_of_scope" -> PracticeGenerateOutcome.OutOfScope(
                    root["message"]?.jsonPrimitive?.contentOrNull ?: DEFAULT_OUT_OF_SCOPE,
                )
                "rate_limited" -> PracticeGenerateOutcome.Limited(
                    root["message"]?.jsonPrimitive?.contentOrNull ?: DEFAULT_LIMITED,
                )
                else -> {
                    // A missing `quiz` or `questions` field throws at `!!`; `runCatching` turns
                    // that into Failure("Bad response").
                    val quiz = root["quiz"]!!.jsonObject
                    // Each question is parsed on its own, so with five questions of which two are
                    // malformed, the quiz keeps the other three.
                    val questions = quiz["questions"]!!.jsonArray.mapNotNull { parseQuestion(it.jsonObject) }
                    // Reported separately from "Bad response": the JSON was well formed but no
                    // question passed validation.
                    if (questions.isEmpty()) {
                        PracticeGenerateOutcome.Failure("No usable questions")
                    } else {
                        PracticeGenerateOutcome.Ok(
                            Quiz(
                                topic = quiz["topic"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                                subject = quiz["subject"]?.jsonPrimitive?.contentOrNull,
                                difficulty = difficultyOf(quiz["difficulty"]?.jsonPrimitive?.contentOrNull),
                                questions = questions,
                            ),
                        )
                    }
                }
            }
        }.getOrElse { PracticeGenerateOutcome.Failure("Bad response") }
    }

    // Returns null for any question that cannot be shown. Missing required fields throw at `!!`,
    // and wrong JSON types throw in the accessors; all of these are turned into null here.
    private fun parseQuestion(o: JsonObject): PracticeQuestion? = runCatching {
        // A missing or blank prompt rejects the question before its type is examined.
        val prompt = o["prompt"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() } ?: return@runCatching null
        val explanation = o["explanation"]?.jsonPrimitive?.contentOrNull.orEmpty()
        val difficulty = difficultyOf(o["difficulty"]?.jsonPrimitive?.contentOrNull)
        when (o["type"]?.jsonPrimitive?.contentOrNull) {
            "mcq" -> {
                val options = o["options"]!!.jsonArray.map { it.jsonPrimitive.content }
                val correctIndex = o["correctIndex"]!!.jsonPrimitive.int
                // Requires at least two options and an index inside them: options ["a","b","c"]
                // with correctIndex 3 is rejected, and so is a single option.
                if (options.size >= 2 && correctIndex in options.indices) {
                    PracticeQuestion.Mcq(prompt, options, correctIndex, explanation, difficulty)
                } else null
            }
            "truefalse" -> PracticeQuestion.TrueFalse(
                prompt,
                o["answer"]!!.jsonPrimitive.boolean,
                explanation,
                difficulty,
            )
            "fillblank" -> {
                // JSON null entries and blank strings are skipped; if no answer remains, the
                // question is rejected.
                val answers = o["answers"]!!.jsonArray.mapNotNull { it.jsonPrimitive.contentOrNull }
                    .filter { it.isNotBlank() }
                if (answers.isEmpty()) null else PracticeQuestion.FillBlank(prompt, answers, explanation, difficulty)
            }
            "match" -> {
                // Pairs missing either side are dropped. The question survives only if at least
                // two complete pairs remain.
                val pairs = o["pairs"]!!.jsonArray.mapNotNull { el ->
                    val po = el.jsonObject
                    val left = po["left"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
                    val right = po["right"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
                    if (left != null && right != null) MatchPair(left, right) else null
                }
                if (pairs.size < 2) null else PracticeQuestion.Match(prompt, pairs, explanation, difficulty)
            }
            else -> null
        }
    }.getOrNull()

    // A missing `subjects` array gives Failure. A subject without a name is skipped, and a subject
    // without chapters gets an empty list.
    private fun parseTopics(text: String): PracticeTopicsOutcome = runCatching {
        val subjects = json.parseToJsonElement(text).jsonObject["subjects"]!!.jsonArray.mapNotNull { el ->
            val o = el.jsonObject
            val name = o["name"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val chapters = o["chapters"]?.jsonArray
                ?.mapNotNull { it.jsonPrimitive.contentOrNull }
                ?.filter { it.isNotBlank() }
                .orEmpty()
            SubjectTopics(name, chapters)
        }
        PracticeTopicsOutcome.Ok(subjects)
    }.getOrElse { PracticeTopicsOutcome.Failure("Bad response") }

    // Case-insensitive, so "Hard" maps to HARD. Null or any unknown value, e.g. "extreme", falls
    // back to MIXED.
    private fun difficultyOf(raw: String?): Difficulty = when (raw?.lowercase()) {
        "easy" -> Difficulty.EASY
        "medium" -> Difficulty.MEDIUM
        "hard" -> Difficulty.HARD
        else -> Difficulty.MIXED
    }

    // Used only when an out_of_scope or rate_limited response has no readable `message`.
    private companion object {
        const val DEFAULT_OUT_OF_SCOPE = "Let's keep it to your school subjects."
        const val DEFAULT_LIMITED = "That's a lot of practice for today — let's pick this up tomorrow."
    }
}
