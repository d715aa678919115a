/*
 * Wraps one backend `/slides` path in OkHttp calls: reads are GETs with a query string, and every
 * write POSTs a JSON object whose "action" field names the operation. Each public method builds
 * its request and passes it to httpGet or httpPost, directly or through refinePost, deckPost or
 * ack, along with three lambdas that turn a 401, a failure message or a parsed 200 body into that
 * method's own outcome type. Those helpers run on the IO dispatcher and bridge OkHttp's callback
 * API into a cancellable suspension through await. Before normal parsing, most handlers check
 * softOf for a blocked, budget or rate-limited answer. Parsing is defensive: list items that fail
 * are dropped one by one, text and numbers are clipped or clamped through SlidesLimits, and a deck
 * with no surviving slides is turned into a failure.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.notes.CardMotif
import com.gardetia.munja.core.notes.ComparisonCard
import com.gardetia.munja.core.notes.CurriculumGrade
import com.gardetia.munja.core.notes.CurriculumSubject
import com.gardetia.munja.core.notes.FigureLabel
import com.gardetia.munja.core.notes.FigureShape
import com.gardetia.munja.core.notes.LabelSide
import com.gardetia.munja.core.ports.SlideOutcome
import com.gardetia.munja.core.ports.SlidesAckOutcome
import com.gardetia.munja.core.ports.SlidesApi
import com.gardetia.munja.core.ports.SlidesCurriculumOutcome
import com.gardetia.munja.core.ports.SlidesDeckOutcome
import com.gardetia.munja.core.ports.SlidesDuplicateOutcome
import com.gardetia.munja.core.ports.SlidesListOutcome
import com.gardetia.munja.core.ports.SlidesPlanOutcome
import com.gardetia.munja.core.ports.SlidesRefineOutcome
import com.gardetia.munja.core.session.Session
import com.gardetia.munja.core.slides.DeckScope
import com.gardetia.munja.core.slides.DeckSummary
import com.gardetia.munja.core.slides.DeckVersion
import com.gardetia.munja.core.slides.LessonShape
import com.gardetia.munja.core.slides.Slide
import com.gardetia.munja.core.slides.SlideAct
import com.gardetia.munja.core.slides.SlideBack
import com.gardetia.munja.core.slides.SlideBlock
import com.gardetia.munja.core.slides.SlideBlockType
import com.gardetia.munja.core.slides.SlideDeck
import com.gardetia.munja.core.slides.SlideLanguage
import com.gardetia.munja.core.slides.SlidesLimits
import com.gardetia.munja.core.slides.SlidesPlanRequest
import com.gardetia.munja.core.slides.WorkOutItem

import java.io.IOException
import java.net.URLEncoder

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Client for the backend's `/slides` endpoint: curriculum, planning, deck
 * edits and refinements. Responses are parsed into the slide shapes the
 * renderer draws; anything off-shape is dropped rather than half-drawn.
 */
class OkHttpSlidesApi(
    private val client: OkHttpClient,
    private val baseUrl: String,
    private val json: Json = Json { ignoreUnknownKeys = true },
) : SlidesApi {

    // Parsed once and shared by every POST body this client sends.
    private val mediaType = "application/json; charset=utf-8".toMediaType()

    // A body without "grades" makes the `!!` throw; httpGet's runCatching turns that into
    // Failure("Bad response"). A single grade that throws or returns null is dropped, and the
    // remaining grades are still returned.
    override suspend fun curriculum(session: Session): SlidesCurriculumOutcome =
        httpGet(session, "?curriculum=1",
            unauthorized = { SlidesCurriculumOutcome.Unauthorized },
            failure = { SlidesCurriculumOutcome.Failure(it) },
        ) { body ->
            val grades = body["grades"]!!.jsonArray.mapNotNull { el ->
                runCatching { parseCurriculumGrade(el.jsonObject) }.getOrNull()
            }
            SlidesCurriculumOutcome.Ok(grades)
        }

    // Decks without any id, or whose entry is not an object, are skipped, so the list can be
    // shorter than what the server sent.
    override suspend fun list(session: Session): SlidesListOutcome =
        httpGet(session, "?list=1",
            unauthorized = { SlidesListOutcome.Unauthorized },
            failure = { SlidesListOutcome.Failure(it) },
        ) { body ->
            val decks = body["decks"]!!.jsonArray.mapNotNull { el ->
                runCatching { parseSummary(el.jsonObject) }.getOrNull()
            }
            SlidesListOutcome.Ok(decks)
        }

    // The id is URL-encoded so characters such as `&`, `=` or spaces cannot break the query
    // string. A soft answer is checked before the deck is read, and it comes back as Limited even
    // when blocked. A missing "deck" key ends up as Failure("Bad response") through httpGet's
    // catch.
    override suspend fun get(session: Session, deckId: String): SlidesDeckOutcome =
        httpGet(session, "?get=" + URLEncoder.encode(deckId, "UTF-8"),
            unauthorized = { SlidesDeckOutcome.Unauthorized },
            failure = { SlidesDeckOutcome.Failure(it) },
        ) { body ->
            softDeck(body) ?: deckOutcome(body["deck"]!!.jsonObject, deckId)
        }

    // Optional fields are left out of the body when they are null rather than sent as JSON null.
    // The duration is snapped and the free-form texts are clipped before they leave the device.
    override suspend fun plan(session: Session, request: SlidesPlanRequest): SlidesPlanOutcome {
        val body = buildJsonObject {
            put("action", "plan")
            put("grade", request.grade)
            put("durationMinutes", SlidesLimits.snapDuration(request.durationMinutes))
            request.subject?.let { put("subject", it) }
            request.chapter?.let { put("chapter", it) }
            request.topic?.let { put("topic", SlidesLimits.clip(it, SlidesLimits.MAX_TOPIC)) }
            request.freeText?.let { put("freeText", SlidesLimits.clip(it, SlidesLimits.MAX_FREE_TEXT)) }
            request.sourceNoteId?.let { put("sourceNoteId", it) }
            put("language", request.language.wire)
            put("shape", request.shape.wire)
            // The "photos" key is omitted entirely for an empty list. Photos beyond MAX_PHOTOS are
            // dropped silently, keeping the first ones in list order.
            if (request.photos.isNotEmpty()) {
                put("photos", buildJsonArray {
                    request.photos.take(SlidesLimits.MAX_PHOTOS).forEach { photo ->
                        add(buildJsonObject {
                            put("mimeType", photo.mimeType)
                            put("data", photo.data)
                        })
                    }
                })
            }
        }
        // Both budget and rate_limited map to Limited; only the blocked status becomes Blocked.
        return httpPost(session, body,
            unauthorized = { SlidesPlanOutcome.Unauthorized },
            failure = { SlidesPlanOutcome.Failure(it) },
        ) { obj ->
            softOf(obj)?.let { (status, message) ->
                return@httpPost if (status == BLOCKED) SlidesPlanOutcome.Blocked(message)
                else SlidesPlanOutcome.Limited(message)
            }
            // The deck id must come at the top level of the response. It is also passed as
            // parseDeck's fallback, but an id inside the deck object takes precedence for
            // SlideDeck.id, while Ok carries this top-level value.
            val deckId = str(obj, "deckId") ?: return@httpPost SlidesPlanOutcome.Failure("Bad response")
            // A missing "deck" key throws and becomes "Bad response" in httpPost; a deck whose
            // slides all fail to parse returns null and gets the same message.
            val deck = parseDeck(obj["deck"]!!.jsonObject, deckId)
                ?: return@httpPost SlidesPlanOutcome.Failure("Bad response")
            SlidesPlanOutcome.Ok(deckId, deck)
        }
    }

    // The requested index is only a fallback. If the returned slide carries its own "index", that
    // value is used in the Slide.
    override suspend fun slide(session: Session, deckId: String, index: Int): SlideOutcome {
        val body = buildJsonObject {
            put("action", "slide")
            put("deckId", deckId)
            put("index", index)
        }
        return httpPost(session, body,
            unauthorized = { SlideOutcome.Unauthorized },
            failure = { SlideOutcome.Failure(it) },
        ) { obj ->
            softOf(obj)?.let { (status, message) ->
                return@httpPost if (status == BLOCKED) SlideOutcome.Blocked(message)
                else SlideOutcome.Limited(message)
            }
            // parseSlide returns null only for a missing or unknown block type. A known type whose
            // block fails to parse still yields a Slide with a null block, and the next check
            // catches that case.
            val slide = parseSlide(obj["slide"]!!.jsonObject, index)
                ?: return@httpPost SlideOutcome.Failure("That card is not one this app can draw")
            // A slide whose block did not parse has nothing to draw and is not applied.
            if (slide.block == null) return@httpPost SlideOutcome.Failure("No usable content on that card")
            SlideOutcome.Ok(slide)
        }
    }

    // The scope is sent as a nested object. The reply goes through refinePost, which uses
    // DEFAULT_REFINED when the server sends no message.
    override suspend fun refine(
        session: Session,
        deckId: String,
        scope: DeckScope,
        instruction: String,
    ): SlidesRefineOutcome {
        val body = buildJsonObject {
            put("action", "refine")
            put("deckId", deckId)
            put("scope", buildJsonObject {
                put("kind", scope.wire)
                // Only a one-slide scope carries a position; other scopes send the kind alone.
                if (scope is DeckScope.OneSlide) put("index", scope.index)
            })
            put("instruction", SlidesLimits.clip(instruction, SlidesLimits.MAX_REFINE_INSTRUCTION))
        }
        return refinePost(session, body, deckId, DEFAULT_REFINED)
    }

    // Same reply handling as refine, but the fallback message is DEFAULT_RETIMED.
    override suspend fun retime(
        session: Session,
        deckId: String,
        durationMinutes: Int,
    ): SlidesRefineOutcome {
        val body = buildJsonObject {
            put("action", "retime")
            put("deckId", deckId)
            put("durationMinutes", SlidesLimits.snapDuration(durationMinutes))
        }
        return refinePost(session, body, deckId, DEFAULT_RETIMED)
    }

    // Returns the whole updated deck, parsed by deckPost.
    override suspend fun seconds(
        session: Session,
        deckId: String,
        index: Int,
        seconds: Int,
    ): SlidesDeckOutcome {
        val body = buildJsonObject {
            put("action", "seconds")
            put("deckId", deckId)
            put("index", index)
            // Keeps the requested time between one and ten minutes before sending. For example, 30
            // becomes 60 and 900 becomes 600.
            put("seconds", seconds.coerceIn(60, 600))
        }
        return deckPost(session, body, deckId)
    }

    // Sends the flag for the slide at the given index and returns the deck the server sends back.
    override suspend fun aside(
        session: Session,
        deckId: String,
        index: Int,
        aside: Boolean,
    ): SlidesDeckOutcome {
        val body = buildJsonObject {
            put("action", "aside")
            put("deckId", deckId)
            put("index", index)
            put("aside", aside)
        }
        return deckPost(session, body, deckId)
    }

    // versionIndex is sent as given, with no range check on this side.
    override suspend fun restore(
        session: Session,
        deckId: String,
        versionIndex: Int,
    ): SlidesDeckOutcome {
        val body = buildJsonObject {
            put("action", "restore")
            put("deckId", deckId)
            put("versionIndex", versionIndex)
        }
        return deckPost(session, body, deckId)
    }

    // The title is clipped to MAX_TITLE on the way out. Success depends only on the server's "ok"
    // flag, as handled in ack.
    override suspend fun rename(
        session: Session,
        deckId: String,
        title: String,
    ): SlidesAckOutcome {
        val body = buildJsonObject {
            put("action", "rename")
            put("deckId", deckId)
            put("title", SlidesLimits.clip(title, SlidesLimits.MAX_TITLE))
        }
        return ack(session, body)
    }

    // Acknowledgement only: no deck comes back, so callers have to drop the deck on their own
    // side.
    override suspend fun delete(session: Session, deckId: String): SlidesAckOutcome {
        val body = buildJsonObject {
            put("action", "delete")
            put("deckId", deckId)
        }
        return ack(session, body)
    }

    // A null title leaves the key out of the body. On success only the new deck's id is returned,
    // not its content.
    override suspend fun duplicate(
        session: Session,
        deckId: String,
        title: String?,
    ): SlidesDuplicateOutcome {
        val body = buildJsonObject {
            put("action", "duplicate")
            put("deckId", deckId)
            title?.let { put("title", SlidesLimits.clip(it, SlidesLimits.MAX_TITLE)) }
        }
        return httpPost(session, body,
            unauthorized = { SlidesDuplicateOutcome.Unauthorized },
            failure = { SlidesDuplicateOutcome.Failure(it) },
        ) { obj ->
            softOf(obj)?.let { (status, message) ->
                return@httpPost if (status == BLOCKED) SlidesDuplicateOutcome.Blocked(message)
                else SlidesDuplicateOutcome.Limited(message)
            }
            val newId = str(obj, "deckId") ?: return@httpPost SlidesDuplicateOutcome.Failure("Bad response")
            SlidesDuplicateOutcome.Ok(newId)
        }
    }

    // Entries keep their list order. Negative timings are raised to zero, so [-5, 70] is sent as
    // [0, 70].
    override suspend fun timings(
        session: Session,
        deckId: String,
        actualSeconds: List<Int>,
    ): SlidesAckOutcome {
        val body = buildJsonObject {
            put("action", "timings")
            put("deckId", deckId)
            put("actualSeconds", buildJsonArray {
                actualSeconds.forEach { add(JsonPrimitive(it.coerceAtLeast(0))) }
            })
        }
        return ack(session, body)
    }

    /** POST + parse for the deck-bearing refinements (refine/retime). */
    private suspend fun refinePost(
        session: Session,
        body: JsonObject,
        deckId: String,
        defaultMessage: String,
    ): SlidesRefineOutcome =
        httpPost(session, body,
            unauthorized = { SlidesRefineOutcome.Unauthorized },
            failure = { SlidesRefineOutcome.Failure(it) },
        ) { obj ->
            softOf(obj)?.let { (status, message) ->
                return@httpPost if (status == BLOCKED) SlidesRefineOutcome.Blocked(message)
                else SlidesRefineOutcome.Limited(message)
            }
            // A missing "deck" key becomes "Bad response" through httpPost's catch. A deck that
            // parses to zero slides is reported as "Nothing changed".
            val deck = parseDeck(obj["deck"]!!.jsonObject, deckId)
                ?: return@httpPost SlidesRefineOutcome.Failure("Nothing changed")
            // Without a "version" object, parseVersion(null, …) builds a version at the deck's
            // last version index with the default label and time 0. A deck with 3 versions gives
            // index 2, and a deck with none gives -1, which is raised to 0. A "version" value that
            // is not an object throws and becomes "Bad response".
            val version = parseVersion(obj["version"]?.jsonObject, deck.versions.lastIndex.coerceAtLeast(0))
            // A blank or missing server message falls back to the default chosen by the caller
            // (refined or retimed).
            SlidesRefineOutcome.Ok(deck, version, str(obj, "message") ?: defaultMessage)
        }

    /** POST + parse for the small deck ops (seconds/aside/restore). */
    private suspend fun deckPost(
        session: Session,
        body: JsonObject,
        deckId: String,
    ): SlidesDeckOutcome =
        httpPost(session, body,
            unauthorized = { SlidesDeckOutcome.Unauthorized },
            failure = { SlidesDeckOutcome.Failure(it) },
        ) { obj ->
            softDeck(obj) ?: deckOutcome(obj["deck"]!!.jsonObject, deckId)
        }

    /** A deck that parsed to zero usable slides is a failure, not an Ok. */
    private fun deckOutcome(deck: JsonObject, deckId: String): SlidesDeckOutcome =
        parseDeck(deck, deckId)?.let(SlidesDeckOutcome::Ok)
            ?: SlidesDeckOutcome.Failure("No usable cards in that period")

    // Shared by rename, delete and timings, none of which return data beyond success.
    private suspend fun ack(session: Session, body: JsonObject): SlidesAckOutcome =
        httpPost(session, body,
            unauthorized = { SlidesAckOutcome.Unauthorized },
            failure = { SlidesAckOutcome.Failure(it) },
        ) { obj ->
            softOf(obj)?.let { (status, message) ->
                return@httpPost if (status == BLOCKED) SlidesAckOutcome.Blocked(message)
                else SlidesAckOutcome.Limited(message)
            }
            // A missing key, false, or any value that does not read as a boolean gives Failure. A
            // non-primitive "ok" value throws instead and ends up as "Bad response".
            val ok = obj["ok"]?.jsonPrimitive?.booleanOrNull == true
            if (ok) SlidesAckOutcome.Ok else SlidesAckOutcome.Failure("Bad response")
        }

    // The query is appended right after "/slides", so callers pass it starting with "?". The whole
    // call, including reading the body, runs on Dispatchers.IO because string() reads the body
    // with blocking I/O.
    private suspend fun <T> httpGet(
        session: Session,
        query: String,
        unauthorized: () -> T,
        failure: (String) -> T,
        parse: (JsonObject) -> T,
    ): T = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(baseUrl + "/slides" + query)
            .addHeader("Authorization", "Bearer ${session.idToken}")
            .get()
            .build()
        try {
            // use closes the response once the when finishes, including when parse throws inside
            // runCatching.
            client.newCall(request).await().use { response ->
                when (response.code) {
                    200 -> runCatching {
                        // A null body becomes an empty string, which fails to parse as JSON and
                        // ends up as Failure("Bad response"). The same happens to any exception
                        // thrown by the caller's parse lambda, such as a `!!` on a missing key.
                        parse(json.parseToJsonElement(response.body?.string().orEmpty()).jsonObject)
                    }.getOrElse { failure("Bad response") }
                    // Only 401 maps to unauthorized. Every other non-200 code, including 403 and
                    // 5xx responses, is reported as a plain failure carrying the numeric code.
                    401 -> unauthorized()
                    else -> failure("HTTP ${response.code}")
                }
            }
        } catch (e: IOException) {
            // Network errors are turned into the caller's failure outcome instead of propagating.
            // A null exception message is replaced with a fixed text.
            failure(e.message ?: "network error")
        }
    }

    // Same flow as httpGet, but the JSON object is serialized with toString and posted with the
    // UTF-8 JSON media type to the bare "/slides" path.
    private suspend fun <T> httpPost(
        session: Session,
        body: JsonObject,
        unauthorized: () -> T,
        failure: (String) -> T,
        parse: (JsonObject) -> T,
    ): T = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(baseUrl + "/slides")
            .addHeader("Authorization", "Bearer ${session.idToken}")
            .post(body.toString().toRequestBody(mediaType))
            .build()
        try {
            client.newCall(request).await().use { response ->
                when (response.code) {
                    200 -> runCatching {
                        parse(json.parseToJsonElement(response.body?.string().orEmpty()).jsonObject)
                    }.getOrElse { failure("Bad response") }
                    401 -> unauthorized()
                    else -> failure("HTTP ${response.code}")
                }
            }
        } catch (e: IOException) {
            failure(e.message ?: "network error")
        }
    }

    /**
     * Suspends on the call and cancels it if the coroutine is cancelled while
     * the HTTP request is still in flight.
     */
    private suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { runCatching { cancel() } }
        // enqueue runs the call on OkHttp's own threads, and exactly one of the two callbacks
        // below resumes the suspended coroutine.
        enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // The response is closed here when the coroutine was already cancelled, or by
                // resume's handler when the cancel lands first, since nothing else would ever close
                // it and the connection would leak.
                if (cont.isCancelled) runCatching { response.close() } else cont.resume(response) { _, _, _ -> runCatching { response.close() } }
            }

            // Cancelling an OkHttp call usually reports here with an IOException. When the
            // coroutine is already cancelled, that exception is dropped because the coroutine has
            // already finished.
            override fun onFailure(call: Call, e: IOException) {
                if (!cont.isCancelled) cont.resumeWithException(e)
            }
        })
    }

    /** A backend soft-answer `{status, message}` as (status, message), or null. */
    private fun softOf(obj: JsonObject): Pair<String, String>? {
        // With no status key, or a status outside the three known ones, the body is treated as a
        // normal answer and parsing continues.
        val status = obj["status"]?.jsonPrimitive?.contentOrNull ?: return null
        // A blank message counts as missing, so the defaults below apply in that case too.
        val message = str(obj, "message")
        return when (status) {
            BLOCKED -> status to (message ?: DEFAULT_BLOCKED)
            // Budget and rate-limit answers share one default text and are treated the same way by
            // every caller.
            BUDGET, RATE_LIMITED -> status to (message ?: DEFAULT_LIMITED)
            else -> null
        }
    }

    /** The same, as a deck outcome; a blocked answer also comes back as Limited. */
    private fun softDeck(obj: JsonObject): SlidesDeckOutcome? =
        softOf(obj)?.let { (_, message) -> SlidesDeckOutcome.Limited(message) }

    // A grade must have an integer "grade" to be kept. A subject without a name is dropped, and
    // each subject keeps at most 200 chapters of at most 64 characters. A "subjects" value that is
    // not an array throws, and the caller's runCatching then drops the whole grade.
    private fun parseCurriculumGrade(o: JsonObject): CurriculumGrade? {
        val grade = int(o, "grade") ?: return null
        val subjects = o["subjects"]?.jsonArray?.mapNotNull { el ->
            runCatching {
                val so = el.jsonObject
                // This returns null from runCatching only, so mapNotNull skips this subject
                // without affecting its siblings.
                val name = str(so, "name") ?: return@runCatching null
                CurriculumSubject(name = name, chapters = strings(so, "chapters", 200, 64))
            }.getOrNull()
        }.orEmpty()
        return CurriculumGrade(grade, subjects)
    }

    // Only an id is required; every other field falls back to a default. A missing grade becomes
    // 0, a missing duration becomes DEFAULT_DURATION before clamping, a negative slideCount
    // becomes 0, and a missing time becomes 0.
    private fun parseSummary(o: JsonObject): DeckSummary? {
        val id = str(o, "deckId") ?: str(o, "id") ?: return null
        return DeckSummary(
            id = id,
            title = SlidesLimits.clip(str(o, "title") ?: UNTITLED, SlidesLimits.MAX_TITLE),
            grade = int(o, "grade") ?: 0,
            durationMinutes = SlidesLimits.clampDuration(int(o, "durationMinutes") ?: SlidesLimits.DEFAULT_DURATION),
            slideCount = (int(o, "slideCount") ?: 0).coerceAtLeast(0),
            language = SlideLanguage.fromWire(str(o, "language")),
            updatedAtMillis = millis(o, "updatedAt"),
        )
    }

    private fun parseDeck(o: JsonObject, fallbackId: String): SlideDeck? {
        // Each slide's array position is its fallback index. distinctBy keeps the first slide for
        // each index, then the list is sorted, so indexes [2, 0, 2] give the first 2 and the 0,
        // ordered as [0, 2].
        val slides = o["slides"]?.jsonArray
            ?.mapIndexedNotNull { i, el -> runCatching { parseSlide(el.jsonObject, i) }.getOrNull() }
            .orEmpty()
            .distinctBy { it.index }
            .sortedBy { it.index }
        if (slides.isEmpty()) return null // a deck of nothing is not a deck
        // The clamped duration is computed once because it is also the basis for the spare-time
        // bound below.
        val duration = SlidesLimits.clampDuration(int(o, "durationMinutes") ?: SlidesLimits.DEFAULT_DURATION)
        // spareSeconds is the server's value or a derived default, then held between 0 and the
        // period length minus the planned time. For a 40-minute deck with 2300 planned seconds,
        // the upper bound is 100, so 250 becomes 100. coerceAtLeast(0) keeps that upper bound from
        // going below zero when slides overrun the period, because coerceIn throws if max is less
        // than min.
        val planned = slides.sumOf { it.plannedSeconds }
        // parseVersion never returns null, so only entries that are not objects are dropped here.
        // Only the last MAX_VERSIONS entries, in array order, are kept in the deck.
        val versions = o["versions"]?.jsonArray
            ?.mapIndexedNotNull { i, el -> runCatching { parseVersion(el.jsonObject, i) }.getOrNull() }
            .orEmpty()
        return SlideDeck(
            id = str(o, "deckId") ?: str(o, "id") ?: fallbackId,
            title = SlidesLimits.clip(str(o, "title") ?: UNTITLED, SlidesLimits.MAX_TITLE),
            grade = int(o, "grade") ?: 0,
            subject = str(o, "subject"),
            chapter = str(o, "chapter"),
            topic = str(o, "topic"),
            language = SlideLanguage.fromWire(str(o, "language")),
            shape = LessonShape.fromWire(str(o, "shape")),
            durationMinutes = duration,
            spareSeconds = (int(o, "spareSeconds") ?: SlidesLimits.spareSecondsFor(duration, planned))
                .coerceIn(0, (duration * 60 - planned).coerceAtLeast(0)),
            sourceNoteId = str(o, "sourceNoteId"),
            slides = slides,
            versions = versions.takeLast(SlidesLimits.MAX_VERSIONS),
            planMessage = str(o, "planMessage")?.let { SlidesLimits.clip(it, SlidesLimits.MAX_PLAN_MESSAGE) },
            createdAtMillis = millis(o, "createdAt"),
            updatedAtMillis = millis(o, "updatedAt"),
        )
    }

    // With a null object every field takes its default: the fallback index, the fallback label
    // clipped to 64 characters, and time 0.
    private fun parseVersion(o: JsonObject?, fallbackIndex: Int): DeckVersion =
        DeckVersion(
            index = o?.let { int(it, "index") } ?: fallbackIndex,
            label = SlidesLimits.clip(o?.let { str(it, "label") } ?: DEFAULT_VERSION_LABEL, 64),
            createdAtMillis = o?.let { millis(it, "createdAt") } ?: 0L,
        )

    private fun parseSlide(o: JsonObject, fallbackIndex: Int): Slide? {
        // An unknown or missing block type drops the whole slide. Callers treat that null as
        // "cannot draw" or skip the slide.
        val type = SlideBlockType.fromWire(str(o, "block")) ?: return null
        // Block fields are read from a nested "payload" object when there is one. Otherwise,
        // including when "payload" is not an object, they are read from the slide object itself.
        val payload = o["payload"]?.let { runCatching { it.jsonObject }.getOrNull() } ?: o
        // A block that fails or returns null leaves the slide in the deck with a null block, and
        // ready is then forced to false whatever the server says.
        val block = runCatching { parseBlock(type, payload) }.getOrNull()
        return Slide(
            index = int(o, "index") ?: fallbackIndex,
            act = SlideAct.fromWire(str(o, "act")),
            blockType = type,
            title = SlidesLimits.clip(str(o, "title") ?: UNTITLED_CARD, 64),
            seconds = SlidesLimits.clampSeconds(int(o, "seconds") ?: 60, type),
            optional = bool(o, "optional") ?: false,
            pairedWithNext = bool(o, "pairedWithNext") ?: false,
            back = parseBack(o["back"]?.let { runCatching { it.jsonObject }.getOrNull() }),
            cue = SlidesLimits.clip(str(o, "cue").orEmpty(), SlidesLimits.MAX_CUE),
            aside = bool(o, "aside") ?: false,
            ready = block != null && (bool(o, "ready") ?: true),
            block = block,
        )
    }

    // A missing or non-object "back" gives three empty strings rather than a null SlideBack.
    private fun parseBack(o: JsonObject?): SlideBack =
        SlideBack(
            ask = SlidesLimits.clip(o?.let { str(it, "ask") }.orEmpty(), SlidesLimits.MAX_BACK_LINE),
            doLine = SlidesLimits.clip(o?.let { str(it, "do") }.orEmpty(), SlidesLimits.MAX_BACK_LINE),
            watchFor = SlidesLimits.clip(o?.let { str(it, "watchFor") }.orEmpty(), SlidesLimits.MAX_BACK_LINE),
        )

    // `?: return null` inside a constructor argument leaves parseBlock immediately, so each card
    // type's required field decides whether any block is built.
    private fun parseBlock(type: SlideBlockType, o: JsonObject): SlideBlock? { return when (type) {
        SlideBlockType.TitleCard -> SlideBlock.TitleCard(
            heading = SlidesLimits.clip(str(o, "heading") ?: return null, SlidesLimits.MAX_HEADING),
            subline = str(o, "subline")?.let { SlidesLimits.clip(it, SlidesLimits.MAX_SUBLINE) },
        )

        SlideBlockType.BigIdea -> SlideBlock.BigIdea(
            sentence = SlidesLimits.clip(str(o, "sentence") ?: return null, SlidesLimits.MAX_SENTENCE),
            tag = str(o, "tag")?.let { SlidesLimits.clip(it, SlidesLimits.MAX_TAG) },
        )

        SlideBlockType.AskTheClass -> SlideBlock.AskTheClass(
            question = SlidesLimits.clip(str(o, "question") ?: return null, SlidesLimits.MAX_QUESTION),
            instruction = str(o, "instruction")?.let { SlidesLimits.clip(it, SlidesLimits.MAX_INSTRUCTION) },
        )

        // Labels without text are dropped and the list is capped at MAX_LABELS. The minimum is
        // checked after the cap, so the cap never pushes a valid list below MIN_LABELS.
        SlideBlockType.LabelledFigure -> {
            val labels = o["labels"]?.jsonArray?.mapNotNull { el ->
                runCatching {
                    val lo = el.jsonObject
                    FigureLabel(
                        text = SlidesLimits.clip(str(lo, "text") ?: return@runCatching null, SlidesLimits.MAX_LABEL),
                        detail = str(lo, "detail")?.let { SlidesLimits.clip(it, SlidesLimits.MAX_LABEL_DETAIL) },
                        side = LabelSide.fromWire(str(lo, "side")),
                    )
                }.getOrNull()
            }.orEmpty().take(SlidesLimits.MAX_LABELS)
            if (labels.size < SlidesLimits.MIN_LABELS) {
                null
            } else {
                SlideBlock.LabelledFigure(
                    figure = FigureShape.fromWire(str(o, "figure")),
                    caption = str(o, "caption")?.let { SlidesLimits.clip(it, SlidesLimits.MAX_CAPTION) },
                    labels = labels,
                )
            }
        }

        // Both sides are required. They are read before the constructor so either one missing
        // returns null.
        SlideBlockType.WordEquation -> {
            val left = str(o, "left") ?: return null
            val right = str(o, "right") ?: return null
            SlideBlock.WordEquation(
                left = SlidesLimits.clip(left, SlidesLimits.MAX_EQUATION_SIDE),
                right = SlidesLimits.clip(right, SlidesLimits.MAX_EQUATION_SIDE),
                condition = str(o, "condition")?.let { SlidesLimits.clip(it, SlidesLimits.MAX_CONDITION) },
            )
        }

        // Only boardText is required; a missing instruction falls back to the copy prompt.
        SlideBlockType.BoardMoment -> SlideBlock.BoardMoment(
            boardText = SlidesLimits.clip(str(o, "boardText") ?: return null, SlidesLimits.MAX_BOARD_TEXT),
            instruction = SlidesLimits.clip(
                str(o, "instruction") ?: DEFAULT_COPY_INSTRUCTION,
                SlidesLimits.MAX_INSTRUCTION,
            ),
        )

        // A missing timer defaults to 60 seconds before clampTimerSeconds is applied.
        SlideBlockType.ActivityCard -> SlideBlock.ActivityCard(
            instruction = SlidesLimits.clip(str(o, "instruction") ?: return null, SlidesLimits.MAX_ACTIVITY_INSTRUCTION),
            materials = strings(o, "materials", SlidesLimits.MAX_MATERIALS, SlidesLimits.MAX_MATERIAL),
            pairing = str(o, "pairing")?.let { SlidesLimits.clip(it, SlidesLimits.MAX_PAIRING) },
            timerSeconds = SlidesLimits.clampTimerSeconds(int(o, "timerSeconds") ?: 60),
        )

        SlideBlockType.WorkOut -> {
            // An item needs both a prompt and an answer. One missing field drops that item, not
            // the whole card.
            val items = o["items"]?.jsonArray?.mapNotNull { el ->
                runCatching {
                    val io = el.jsonObject
                    WorkOutItem(
                        prompt = SlidesLimits.clip(str(io, "prompt") ?: return@runCatching null, SlidesLimits.MAX_PROMPT),
                        answer = SlidesLimits.clip(str(io, "answer") ?: return@runCatching null, SlidesLimits.MAX_ANSWER),
                    )
                }.getOrNull()
            }.orEmpty().take(SlidesLimits.MAX_WORK_OUT_ITEMS)
            if (items.isEmpty()) {
                null
            } else {
                SlideBlock.WorkOut(
                    title = str(o, "title")?.let { SlidesLimits.clip(it, 64) },
                    items = items,
                )
            }
        }

        SlideBlockType.CompareTwo -> {
            // Extra cards beyond COMPARE_CARDS are ignored, and fewer than that number makes the
            // block null, so the card count is always exactly COMPARE_CARDS.
            val cards = o["cards"]?.jsonArray?.mapNotNull { el ->
                runCatching {
                    val co = el.jsonObject
                    ComparisonCard(
                        title = SlidesLimits.clip(
                            str(co, "title") ?: return@runCatching null,
                            SlidesLimits.MAX_CARD_TITLE,
                        ),
                        motif = CardMotif.fromWire(str(co, "motif")),
                        lines = strings(co, "lines", SlidesLimits.MAX_COMPARE_LINES, SlidesLimits.MAX_CARD_LINE),
                    )
                }.getOrNull()
            }.orEmpty().take(SlidesLimits.COMPARE_CARDS)
            if (cards.size < SlidesLimits.COMPARE_CARDS) null else SlideBlock.CompareTwo(cards)
        }

        SlideBlockType.RecapTicks -> {
            // With no usable tick items the block is null, even when homework or teaser text is
            // present.
            val items = strings(o, "items", SlidesLimits.MAX_TICKS, SlidesLimits.MAX_TICK)
            if (items.isEmpty()) {
                null
            } else {
                SlideBlock.RecapTicks(
                    items = items,
                    homework = str(o, "homework")?.let { SlidesLimits.clip(it, SlidesLimits.MAX_HOMEWORK) },
                    teaser = str(o, "teaser")?.let { SlidesLimits.clip(it, SlidesLimits.MAX_TEASER) },
                )
            }
        }
    } }

    // A blank string counts as absent, so a title of "   " falls back to the default. A JSON null
    // gives null, and a value that is an object or array throws from jsonPrimitive, which the
    // callers' runCatching absorbs.
    private fun str(obj: JsonObject, key: String): String? =
        obj[key]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }

    // Content that does not read as an Int, such as a decimal or an out-of-range number, gives
    // null, and callers then apply their own default.
    private fun int(obj: JsonObject, key: String): Int? =
        obj[key]?.jsonPrimitive?.intOrNull

    private fun bool(obj: JsonObject, key: String): Boolean? =
        obj[key]?.jsonPrimitive?.booleanOrNull

    // Missing or unreadable timestamps become 0L rather than null.
    private fun millis(obj: JsonObject, key: String): Long =
        obj[key]?.jsonPrimitive?.longOrNull ?: 0L

    // Non-string, null and blank entries are removed before the cap, so they do not count against
    // max. For example, ["a", " ", "b"] with max 2 gives ["a", "b"]. Entries are trimmed and
    // clipped to limit characters. An object entry throws from jsonPrimitive and fails the caller.
    private fun strings(obj: JsonObject, key: String, max: Int, limit: Int): List<String> {
        val array = obj[key]?.jsonArray ?: return emptyList()
        return array.mapNotNull { el ->
            el.jsonPrimitive.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
        }.map { SlidesLimits.clip(it, limit) }.take(max)
    }

    // The three status strings are compared against the server's "status" field as-is. The texts
    // are fallbacks used when the server gives no usable message or title.
    private companion object {
        const val BLOCKED = "blocked"
        const val BUDGET = "budget"
        const val RATE_LIMITED = "rate_limited"
        const val UNTITLED = "Untitled period"
        const val UNTITLED_CARD = "Untitled card"
        const val DEFAULT_BLOCKED = "Let's keep this to the lesson."
        const val DEFAULT_LIMITED = "That's a lot of planning for today - let's pick this up tomorrow."
        const val DEFAULT_REFINED = "Done - that change has landed."
        const val DEFAULT_RETIMED = "Done - the period has been re-timed."
        const val DEFAULT_VERSION_LABEL = "Earlier version"
        const val DEFAULT_COPY_INSTRUCTION = "Copy this into your notebook"
    }
}
