/*
 * Implements the notes port over HTTP. Each public call builds a query string or a JSON body with
 * an "action" field, then hands it to httpGet or httpPost together with three lambdas that map
 * 401, transport or parse failure, and a 200 body to that call's outcome type. A 200 body is first
 * checked by softOf for a blocked, budget or rate_limited status, and only then decoded by the
 * private parse* extensions. Those parsers drop malformed items at each level (grade, set, page,
 * block, label, card) instead of failing the whole response, and any exception that escapes a
 * parse lambda becomes Failure("Bad response").
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.notes.CalloutVariant
import com.gardetia.munja.core.notes.CardMotif
import com.gardetia.munja.core.notes.ComparisonCard
import com.gardetia.munja.core.notes.CurriculumGrade
import com.gardetia.munja.core.notes.CurriculumSubject
import com.gardetia.munja.core.notes.FigureLabel
import com.gardetia.munja.core.notes.FigureShape
import com.gardetia.munja.core.notes.LabelSide
import com.gardetia.munja.core.notes.NoteBlock
import com.gardetia.munja.core.notes.NoteBlockType
import com.gardetia.munja.core.notes.NoteLanguage
import com.gardetia.munja.core.notes.NotePage
import com.gardetia.munja.core.notes.NotePlan
import com.gardetia.munja.core.notes.NotePlanPage
import com.gardetia.munja.core.notes.NoteSet
import com.gardetia.munja.core.notes.NoteSource
import com.gardetia.munja.core.notes.NoteStyle
import com.gardetia.munja.core.notes.NoteVersion
import com.gardetia.munja.core.notes.NotesLimits
import com.gardetia.munja.core.notes.NotesPlanRequest
import com.gardetia.munja.core.notes.RefineScope
import com.gardetia.munja.core.notes.SavedNoteSet
import com.gardetia.munja.core.ports.NotesAckOutcome
import com.gardetia.munja.core.ports.NotesApi
import com.gardetia.munja.core.ports.NotesCurriculumOutcome
import com.gardetia.munja.core.ports.NotesDuplicateOutcome
import com.gardetia.munja.core.ports.NotesListOutcome
import com.gardetia.munja.core.ports.NotesPageOutcome
import com.gardetia.munja.core.ports.NotesPlanOutcome
import com.gardetia.munja.core.ports.NotesRefineOutcome
import com.gardetia.munja.core.ports.NotesSetOutcome
import com.gardetia.munja.core.session.Session

import java.io.IOException
import java.net.URLEncoder

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Real [NotesApi] - an OkHttp client targeting `GET/POST /notes`, Authorization bearer
 * ID token, JSON in/out. JSON is encoded/decoded with kotlinx.serialization.
 * Parsing here is defensive (clip to wire caps, coerce unknown enums via `fromWire`,
 * drop a malformed block rather than the whole set). A failed network maps to a Failure.
 * Soft outcomes (blocked / budget / rate_limited) map to a Blocked or Limited result with
 * the server's message or a default line.
 */
class OkHttpNotesApi(
    private val client: OkHttpClient,
    private val baseUrl: String,
    private val json: Json = Json { ignoreUnknownKeys = true },
) : NotesApi {

    // Shared by every POST body, so the server receives UTF-8 JSON.
    private val mediaType: MediaType = "application/json; charset=utf-8".toMediaType()

    // The `!!` on "grades" throws when the key is missing, and httpGet turns that into
    // Failure("Bad response"). A grade that fails to parse, or has no integer "grade", is dropped
    // on its own.
    override suspend fun curriculum(session: Session): NotesCurriculumOutcome =
        httpGet(session, "?curriculum=1", { NotesCurriculumOutcome.Unauthorized }, { NotesCurriculumOutcome.Failure(it) }) { body ->
            val grades = body["grades"]!!.jsonArray
            NotesCurriculumOutcome.Ok(grades.mapNotNull { runCatching { it.jsonObject.parseCurriculumGrade() }.getOrNull() })
        }

    // Same shape as curriculum: "sets" must exist, and each entry without an "id" or with a wrong
    // shape is skipped.
    override suspend fun list(session: Session): NotesListOutcome =
        httpGet(session, "?list=1", { NotesListOutcome.Unauthorized }, { NotesListOutcome.Failure(it) }) { body ->
            val sets = body["sets"]!!.jsonArray
            NotesListOutcome.Ok(sets.mapNotNull { runCatching { it.jsonObject.parseSaved() }.getOrNull() })
        }

    // The id is URL-encoded so characters such as '&' or '=' cannot break the query. A soft status
    // in the body wins over "set"; otherwise the id falls back to the requested one when the set
    // carries none.
    override suspend fun get(session: Session, noteId: String): NotesSetOutcome =
        httpGet(
            session,
            "?get=" + URLEncoder.encode(noteId, "UTF-8"),
            { NotesSetOutcome.Unauthorized },
            { NotesSetOutcome.Failure(it) },
        ) { body -> body.softSet() ?: NotesSetOutcome.Ok(body["set"]!!.jsonObject.parseSet(fallbackId = noteId)) }

    // Free-form fields are capped through NotesLimits before sending, and the page count is forced
    // into [MIN_PAGES, MAX_PAGES]. Optional fields are left out entirely rather than sent as null.
    override suspend fun plan(session: Session, request: NotesPlanRequest): NotesPlanOutcome {
        val body = buildJsonObject {
            put("action", "plan")
            put("grade", request.grade)
            request.subject?.let { put("subject", it) }
            request.chapter?.let { put("chapter", it) }
            request.topic?.let { put("topic", NotesLimits.clip(it, NotesLimits.MAX_TOPIC)) }
            request.freeText?.let { put("freeText", NotesLimits.clip(it, NotesLimits.MAX_FREE_TEXT)) }
            put("language", request.language.wire)
            put("style", request.style.wire)
            put("pageCount", request.pageCount.coerceIn(NotesLimits.MIN_PAGES, NotesLimits.MAX_PAGES))
            // The "photos" key is sent only when at least one photo exists, and at most MAX_PHOTOS
            // are sent.
            if (request.photos.isNotEmpty()) {
                put("photos", buildJsonArray {
                    request.photos.take(NotesLimits.MAX_PHOTOS).forEach { photo ->
                        add(buildJsonObject {
                            put("mimeType", photo.mimeType)
                            put("data", photo.data)
                        })
                    }
                })
            }
        }
        // A blocked status maps to Blocked, and budget or rate_limited map to Limited. A plan with
        // no usable pages or a missing noteId is a Failure. A top-level "readBack" takes
        // precedence over the one inside the plan.
        return httpPost(session, body, { NotesPlanOutcome.Unauthorized }, { NotesPlanOutcome.Failure(it) }) { obj ->
            obj.softOf()?.let { (status, message) ->
                return@httpPost if (status == BLOCKED) NotesPlanOutcome.Blocked(message) else NotesPlanOutcome.Limited(message)
            }
            val plan = obj["plan"]!!.jsonObject.parsePlan()
                ?: return@httpPost NotesPlanOutcome.Failure("Bad response")
            NotesPlanOutcome.Ok(obj.str("noteId") ?: return@httpPost NotesPlanOutcome.Failure("Bad response"), plan, obj.str("readBack") ?: plan.readBack)
        }
    }

    // The requested pageIndex is sent, and it is also used as the fallback index when the returned
    // page has no "index" of its own.
    override suspend fun page(session: Session, noteId: String, pageIndex: Int): NotesPageOutcome {
        val body = buildJsonObject {
            put("action", "page")
            put("noteId", noteId)
            put("pageIndex", pageIndex)
        }
        return httpPost(session, body, { NotesPageOutcome.Unauthorized }, { NotesPageOutcome.Failure(it) }) { obj ->
            obj.softOf()?.let { (status, message) ->
                return@httpPost if (status == BLOCKED) NotesPageOutcome.Blocked(message) else NotesPageOutcome.Limited(message)
            }
            // parsePage returns null when no block survives parsing, which is reported with its
            // own message rather than "Bad response".
            val page = obj["page"]!!.jsonObject.parsePage(pageIndex)
                ?: return@httpPost NotesPageOutcome.Failure("No usable blocks on that page")
            NotesPageOutcome.Ok(page)
        }
    }

    // The scope object carries an "index" only for a Page scope. Other scopes send just their wire
    // kind.
    override suspend fun refine(session: Session, noteId: String, scope: RefineScope, instruction: String): NotesRefineOutcome {
        val body = buildJsonObject {
            put("action", "refine")
            put("noteId", noteId)
            put("scope", buildJsonObject {
                put("kind", scope.wire)
                if (scope is RefineScope.Page) put("index", scope.index)
            })
            put("instruction", NotesLimits.clip(instruction, NotesLimits.MAX_INSTRUCTION))
        }
        return httpPost(session, body, { NotesRefineOutcome.Unauthorized }, { NotesRefineOutcome.Failure(it) }) { obj ->
            obj.softOf()?.let { (status, message) ->
                return@httpPost if (status == BLOCKED) NotesRefineOutcome.Blocked(message) else NotesRefineOutcome.Limited(message)
            }
            // Pages are parsed with fallback index -1 and then filtered, so a refined page without
            // its own non-negative "index" is discarded. There is no way to know where it belongs.
            val pages = obj["pages"]!!.jsonArray.mapNotNull { runCatching { it.jsonObject.parsePage(-1) }.getOrNull() }
                .filter { it.index >= 0 }
            if (pages.isEmpty()) return@httpPost NotesRefineOutcome.Failure("Nothing changed")
            // A missing "version" gives a null receiver, and parseVersion still returns a version:
            // index 0, the default label and time 0.
            val version = obj["version"]?.jsonObject.parseVersion(0)
            NotesRefineOutcome.Ok(pages, version, obj.str("message") ?: DEFAULT_REFINED)
        }
    }

    // Success returns the whole set as it stands after the restore. Any soft status, including
    // blocked, surfaces as Limited via softSet.
    override suspend fun restore(session: Session, noteId: String, versionIndex: Int): NotesSetOutcome {
        val body = buildJsonObject {
            put("action", "restore")
            put("noteId", noteId)
            put("versionIndex", versionIndex)
        }
        return httpPost(session, body, { NotesSetOutcome.Unauthorized }, { NotesSetOutcome.Failure(it) }) { obj ->
            obj.softSet() ?: NotesSetOutcome.Ok(obj["set"]!!.jsonObject.parseSet(fallbackId = noteId))
        }
    }

    // The title is capped before sending. The result is only an acknowledgement, decoded by ack.
    override suspend fun rename(session: Session, noteId: String, title: String): NotesAckOutcome {
        val body = buildJsonObject {
            put("action", "rename")
            put("noteId", noteId)
            put("title", NotesLimits.clip(title, NotesLimits.MAX_TITLE))
        }
        return ack(session, body)
    }

    // Same acknowledgement path as rename. The body names only the note.
    override suspend fun delete(session: Session, noteId: String): NotesAckOutcome {
        val body = buildJsonObject {
            put("action", "delete")
            put("noteId", noteId)
        }
        return ack(session, body)
    }

    // The title is optional. When it is null the key is omitted.
    override suspend fun duplicate(session: Session, noteId: String, title: String?): NotesDuplicateOutcome {
        val body = buildJsonObject {
            put("action", "duplicate")
            put("noteId", noteId)
            title?.let { put("title", NotesLimits.clip(it, NotesLimits.MAX_TITLE)) }
        }
        return httpPost(session, body, { NotesDuplicateOutcome.Unauthorized }, { NotesDuplicateOutcome.Failure(it) }) { obj ->
            obj.softOf()?.let { (status, message) ->
                return@httpPost if (status == BLOCKED) NotesDuplicateOutcome.Blocked(message) else NotesDuplicateOutcome.Limited(message)
            }
            // The returned "noteId" identifies the copy, and without it the call is a Failure.
            NotesDuplicateOutcome.Ok(obj.str("noteId") ?: return@httpPost NotesDuplicateOutcome.Failure("Bad response"))
        }
    }

    /** Shared success shape for rename and delete ({ ok: true } / soft outcome). */
    private suspend fun ack(session: Session, body: JsonObject): NotesAckOutcome =
        httpPost(session, body, { NotesAckOutcome.Unauthorized }, { NotesAckOutcome.Failure(it) }) { obj ->
            obj.softOf()?.let { (status, message) ->
                return@httpPost if (status == BLOCKED) NotesAckOutcome.Blocked(message) else NotesAckOutcome.Limited(message)
            }
            // Only a JSON boolean true counts as success. A missing or false "ok" becomes
            // Failure("Bad response").
            if (obj["ok"]?.jsonPrimitive?.booleanOrNull == true) NotesAckOutcome.Ok else NotesAckOutcome.Failure("Bad response")
        }

    // --- shared transport -------------------------------------------------

    private suspend fun <T> httpGet(
        session: Session,
        query: String,
        unauthorized: () -> T,
        failure: (String) -> T,
        parse: (JsonObject) -> T,
    ): T = withContext(Dispatchers.IO) {
        // The ID token is attached on every request. A 401 maps to the caller's Unauthorized
        // outcome rather than being retried here.
        val request = Request.Builder()
            .url("$baseUrl/notes$query")
            .addHeader("Authorization", "Bearer ${session.idToken}")
            .get()
            .build()
        // Only IOException is caught here. Its message is passed through, and "network error" is
        // used when it has none.
        val response = try {
            client.newCall(request).await()
        } catch (e: IOException) {
            // Slow/failed network → Failure.
            return@withContext failure(e.message ?: "network error")
        }
        // `use` closes the response on every branch, so the connection is released even when
        // parsing throws.
        response.use { r ->
            when (r.code) {
                // A missing body becomes "", which fails JSON parsing. That exception, and any
                // thrown by the parse lambda such as a `!!` on an absent key, yields Failure("Bad
                // response").
                200 -> runCatching { parse(json.parseToJsonElement(r.body?.string().orEmpty()).jsonObject) }
                    .getOrElse { failure("Bad response") }
                // Any status other than 200 or 401 reports its code, for example "HTTP 503".
                401 -> unauthorized()
                else -> failure("HTTP ${r.code}")
            }
        }
    }

    // Mirrors httpGet, but POSTs the JSON body to the bare "/notes" path. The action inside the
    // body selects the operation.
    private suspend fun <T> httpPost(
        session: Session,
        body: JsonObject,
        unauthorized: () -> T,
        failure: (String) -> T,
        parse: (JsonObject) -> T,
    ): T = withContext(Dispatchers.IO) {
        // The body is serialized with JsonObject.toString, not with the configured Json instance.
        val request = Request.Builder()
            .url("$baseUrl/notes")
            .addHeader("Authorization", "Bearer ${session.idToken}")
            .post(body.toString().toRequestBody(mediaType))
            .build()
        // Same IOException handling as httpGet.
        val response = try {
            client.newCall(request).await()
        } catch (e: IOException) {
            // Slow/failed network → Failure.
            return@withContext failure(e.message ?: "network error")
        }
        // Same status mapping as httpGet: 200 is parsed, 401 is Unauthorized, and any other code
        // becomes Failure.
        response.use { r ->
            when (r.code) {
                // A parse failure of any kind becomes Failure("Bad response").
                200 -> runCatching { parse(json.parseToJsonElement(r.body?.string().orEmpty()).jsonObject) }
                    .getOrElse { failure("Bad response") }
                401 -> unauthorized()
                else -> failure("HTTP ${r.code}")
            }
        }
    }

    // Bridges OkHttp's callback API to a suspend call. Cancelling the coroutine cancels the HTTP
    // call.
    private suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { runCatching { cancel() } }
        // enqueue runs the call on OkHttp's own dispatcher, and the coroutine stays suspended
        // until one of the callbacks fires.
        enqueue(object : Callback {
            // Fires on the OkHttp dispatcher thread that completed the call.
            override fun onResponse(call: Call, response: Response) {
                // A response that arrives after cancellation has no receiver, so it is closed here,
                // or by resume's handler when the cancel lands first, to release its connection
                // instead of leaking it.
                if (!cont.isCancelled) cont.resume(response) { _, _, _ -> runCatching { response.close() } } else runCatching { response.close() }
            }
            // When the coroutine was already cancelled, the failure (typically the result of
            // cancel()) is ignored, since nothing awaits it.
            override fun onFailure(call: Call, e: IOException) {
                // Resuming with an IOException lets the try block in httpGet or httpPost turn it
                // into a Failure.
                if (!cont.isCancelled) cont.resumeWithException(e)
            }
        })
    }

    // --- soft outcomes ----------------------------------------------------

    /**
     * A soft `{ status, message? }` body → (status, message) with a default message,
     * or null to keep decoding the real result. Known statuses: blocked/budget/rate_limited.
     */
    private fun JsonObject.softOf(): Pair<String, String>? {
        // No "status" key, or a JSON null, means a normal result. A non-primitive status throws,
        // which the transport reports as "Bad response".
        val status = this["status"]?.jsonPrimitive?.contentOrNull ?: return null
        // Uses str, so a blank message counts as absent and the default is used instead.
        val msg = str("message")
        // Callers map BLOCKED to Blocked and everything else returned here to Limited.
        return when (status) {
            // Example: {"status":"blocked"} gives ("blocked", DEFAULT_BLOCKED).
            BLOCKED -> status to (msg ?: DEFAULT_BLOCKED)
            // Budget and rate limiting share one default line. Any other status returns null, so
            // decoding continues.
            BUDGET, RATE_LIMITED -> status to (msg ?: DEFAULT_LIMITED)
            else -> null
        }
    }

    /** Any soft outcome surfaces as [NotesSetOutcome.Limited]. */
    private fun JsonObject.softSet(): NotesSetOutcome? =
        softOf()?.let { (_, message) -> NotesSetOutcome.Limited(message) }

    // --- parsing (defensive; clipped to wire caps) ------------------------

    private fun JsonObject.parseCurriculumGrade(): CurriculumGrade? {
        // A grade without an integer "grade" is dropped by returning null.
        val grade = int("grade") ?: return null
        // Subjects without a non-blank "name" are skipped. Each keeps at most 200 chapters, each
        // capped at 64 characters.
        val subjects = this["subjects"]?.jsonArray?.mapNotNull { element ->
            runCatching {
                val subject = element.jsonObject
                subject.str("name")?.let { name -> CurriculumSubject(name = name, chapters = subject.strings("chapters", 200, 64)) }
            }.getOrNull()
        }.orEmpty()
        // A grade with no usable subjects is still kept, with an empty list.
        return CurriculumGrade(grade, subjects)
    }

    // Only "id" is required. Title, grade, page count and time fall back to defaults, and a
    // negative page count is raised to 0.
    private fun JsonObject.parseSaved(): SavedNoteSet? {
        val id = str("id") ?: return null
        return SavedNoteSet(
            id = id,
            title = NotesLimits.clip(str("title") ?: UNTITLED, NotesLimits.MAX_TITLE),
            grade = int("grade") ?: 0,
            language = NoteLanguage.fromWire(str("language")),
            pageCount = (int("pageCount") ?: 0).coerceAtLeast(0),
            updatedAtMillis = millis("updatedAt"),
            subject = str("subject"),
        )
    }

    // Unusable pages are dropped first. A plan with none left is rejected.
    private fun JsonObject.parsePlan(): NotePlan? {
        // Each page is parsed in its own runCatching, so a non-object entry only loses that page.
        val pages = this["pages"]?.jsonArray?.mapNotNull { runCatching { it.jsonObject.parsePlanPage() }.getOrNull() }.orEmpty()
        // Returning null lets plan() report Failure and lets parseSet store no plan.
        if (pages.isEmpty()) return null
        // pageCount comes from the surviving pages, coerced into the limits. If more than
        // MAX_PAGES arrive, both the count and the list stop at MAX_PAGES. If fewer than MIN_PAGES
        // arrive, the count is raised while the list stays shorter.
        return NotePlan(
            title = NotesLimits.clip(str("title") ?: UNTITLED, NotesLimits.MAX_TITLE),
            subtitle = str("subtitle")?.let { NotesLimits.clip(it, 64) },
            grade = int("grade") ?: 0,
            subject = str("subject"),
            chapter = str("chapter"),
            topic = str("topic"),
            language = NoteLanguage.fromWire(str("language")),
            style = NoteStyle.fromWire(str("style")),
            pageCount = pages.size.coerceIn(NotesLimits.MIN_PAGES, NotesLimits.MAX_PAGES),
            pages = pages.take(NotesLimits.MAX_PAGES),
            readBack = str("readBack"),
        )
    }

    // A plan page needs a non-blank title. The kicker defaults to "".
    private fun JsonObject.parsePlanPage(): NotePlanPage? {
        val title = str("title") ?: return null
        // Outline entries that are not primitives, or that fromWire maps to null, are dropped.
        return NotePlanPage(
            title = NotesLimits.clip(title, 64),
            kicker = NotesLimits.clip(str("kicker") ?: "", NotesLimits.MAX_KICKER),
            outline = this["outline"]?.jsonArray?.mapNotNull { runCatching { NoteBlockType.fromWire(it.jsonPrimitive.contentOrNull) }.getOrNull() }.orEmpty(),
        )
    }

    // Pages must carry their own non-negative index and are sorted by it, so order on the wire
    // does not matter.
    private fun JsonObject.parseSet(fallbackId: String): NoteSet {
        val pages = this["pages"]?.jsonArray?.mapNotNull { runCatching { it.jsonObject.parsePage(-1) }.getOrNull() }.orEmpty()
            .filter { it.index >= 0 }.sortedBy { it.index }
        // A broken plan leaves plan null instead of failing the whole set.
        val plan = this["plan"]?.let { el -> runCatching { el.jsonObject.parsePlan() }.getOrNull() }
        // Versions without an "index" take their array position. Example: the third entry with no
        // index gets 2.
        val versions = this["versions"]?.jsonArray
            ?.mapIndexedNotNull { i, el -> runCatching { el.jsonObject.parseVersion(i) }.getOrNull() }
            .orEmpty()
        // pageCount is the number of usable pages, not any count the server reports. Versions keep
        // only the last MAX_VERSIONS entries in array order.
        return NoteSet(
            id = str("id") ?: fallbackId,
            title = NotesLimits.clip(str("title") ?: UNTITLED, NotesLimits.MAX_TITLE),
            grade = int("grade") ?: 0,
            subject = str("subject"),
            chapter = str("chapter"),
            topic = str("topic"),
            language = NoteLanguage.fromWire(str("language")),
            style = NoteStyle.fromWire(str("style")),
            pageCount = pages.size,
            source = NoteSource.fromWire(str("source")),
            pages = pages,
            versions = versions.takeLast(NotesLimits.MAX_VERSIONS),
            sharedTo = this["sharedTo"]?.jsonArray?.mapNotNull { it.jsonPrimitive.intOrNull }.orEmpty(),
            updatedAtMillis = millis("updatedAt"),
            plan = plan,
        )
    }

    // Declared on a nullable receiver so refine can pass an absent version. Every field then takes
    // its fallback.
    private fun JsonObject?.parseVersion(fallbackIndex: Int): NoteVersion =
        NoteVersion(
            index = this?.int("index") ?: fallbackIndex,
            label = NotesLimits.clip(this?.str("label") ?: DEFAULT_VERSION_LABEL, 64),
            createdAtMillis = this?.millis("createdAt") ?: 0L,
        )

    // Blocks are parsed one at a time, so one malformed block is lost without losing the page.
    private fun JsonObject.parsePage(fallbackIndex: Int): NotePage? {
        // A block that throws, for example a "strings" key holding objects, is dropped by
        // runCatching.
        val blocks = this["blocks"]?.jsonArray?.mapNotNull { runCatching { it.jsonObject.parseBlock() }.getOrNull() }.orEmpty()
        // A page with no usable block returns null, and each caller treats that differently.
        if (blocks.isEmpty()) return null
        // A missing title becomes UNTITLED, and a missing kicker becomes "".
        return NotePage(
            index = int("index") ?: fallbackIndex,
            kicker = NotesLimits.clip(str("kicker") ?: "", NotesLimits.MAX_KICKER),
            title = NotesLimits.clip(str("title") ?: UNTITLED, 64),
            blocks = blocks,
        )
    }

    // Returns null for an unknown type or when the type's required content is missing. The caller
    // then skips the block.
    private fun JsonObject.parseBlock(): NoteBlock? {
        // A null type means fromWire did not recognise the value.
        val type = NoteBlockType.fromWire(str("type"))
        // The when covers null and each block type, and each branch states its own minimum
        // content.
        return when (type) {
            // An unrecognised or absent type drops the block.
            null -> null
            // Needs at least one non-blank line. The title defaults to "Key idea".
            NoteBlockType.KeyIdea -> strings("lines", NotesLimits.MAX_KEY_IDEA_LINES, NotesLimits.MAX_KEY_IDEA_LINE).takeIf { it.isNotEmpty() }
                ?.let { NoteBlock.KeyIdea(NotesLimits.clip(str("title") ?: "Key idea", 64), it) }
            // A paragraph without non-blank "text" is dropped.
            NoteBlockType.Paragraph -> str("text")?.let { NoteBlock.Paragraph(NotesLimits.clip(it, NotesLimits.MAX_PARAGRAPH)) }
            // Labels need non-blank "text" and are capped at MAX_LABELS before the MIN_LABELS
            // check.
            NoteBlockType.LabelledFigure -> {
                // Each label is parsed in its own runCatching, so a malformed entry is skipped.
                val labels = this["labels"]?.jsonArray?.mapNotNull { element ->
                    runCatching {
                        // A non-object label throws here, and runCatching turns that into a skip.
                        val label = element.jsonObject
                        // "detail" is optional, and "side" goes through fromWire.
                        label.str("text")?.let { text ->
                            FigureLabel(
                                text = NotesLimits.clip(text, NotesLimits.MAX_LABEL),
                                detail = label.str("detail")?.let { NotesLimits.clip(it, NotesLimits.MAX_LABEL_DETAIL) },
                                side = LabelSide.fromWire(label.str("side")),
                            )
                        }
                    }.getOrNull()
                }.orEmpty().take(NotesLimits.MAX_LABELS)
                // Example: if two labels survive and MIN_LABELS is larger, the whole figure is
                // dropped.
                if (labels.size >= NotesLimits.MIN_LABELS) NoteBlock.LabelledFigure(FigureShape.fromWire(str("figure")), str("caption")?.let { NotesLimits.clip(it, NotesLimits.MAX_CAPTION) }, labels) else null
            }
            // Node count is checked after trimming, dropping blanks and capping at MAX_NODES. The
            // "note" is optional.
            NoteBlockType.ProcessFlow -> strings("nodes", NotesLimits.MAX_NODES, NotesLimits.MAX_NODE).takeIf { it.size >= NotesLimits.MIN_NODES }
                ?.let { NoteBlock.ProcessFlow(it, str("note")?.let { n -> NotesLimits.clip(n, NotesLimits.MAX_FLOW_NOTE) }) }
            // An equation band needs non-blank text.
            NoteBlockType.EquationBand -> str("text")?.let { NoteBlock.EquationBand(NotesLimits.clip(it, NotesLimits.MAX_EQUATION)) }
            // Cards need a non-blank title. At most MAX_CARDS are kept.
            NoteBlockType.ComparisonCards -> {
                // Each card is parsed in its own runCatching, so a bad card is skipped.
                val cards = this["cards"]?.jsonArray?.mapNotNull { element ->
                    runCatching {
                        // A non-object card throws, and runCatching skips it.
                        val card = element.jsonObject
                        // "motif" goes through fromWire. Card lines are limited to 2 here, each
                        // capped at MAX_CARD_LINE.
                        card.str("title")?.let { title ->
                            ComparisonCard(
                                title = NotesLimits.clip(title, NotesLimits.MAX_CARD_TITLE),
                                motif = CardMotif.fromWire(card.str("motif")),
                                lines = card.strings("lines", 2, NotesLimits.MAX_CARD_LINE),
                            )
                        }
                    }.getOrNull()
                }.orEmpty().take(NotesLimits.MAX_CARDS)
                // With no usable card the block is dropped.
                if (cards.isEmpty()) null else NoteBlock.ComparisonCards(cards)
            }
            // A callout needs text. A missing title is filled from the variant.
            NoteBlockType.Callout -> str("text")?.let { text ->
                val variant = CalloutVariant.fromWire(str("variant"))
                // Title and text are capped separately.
                NoteBlock.Callout(variant, NotesLimits.clip(str("title") ?: defaultCalloutTitle(variant), NotesLimits.MAX_CALLOUT_TITLE), NotesLimits.clip(text, NotesLimits.MAX_CALLOUT_TEXT))
            }
            // Recap ticks need at least one non-blank item.
            NoteBlockType.RecapTicks -> strings("items", NotesLimits.MAX_TICKS, NotesLimits.MAX_TICK).takeIf { it.isNotEmpty() }
                ?.let { NoteBlock.RecapTicks(it) }
            // Questions need at least one item. The title defaults to "Try these".
            NoteBlockType.Questions -> strings("items", NotesLimits.MAX_QUESTIONS, NotesLimits.MAX_QUESTION).takeIf { it.isNotEmpty() }
                ?.let { NoteBlock.Questions(NotesLimits.clip(str("title") ?: "Try these", 64), it) }
        }
    }

    // Supplies the heading when a callout has no title. The when names each variant, so adding one
    // will not compile until it has a default.
    private fun defaultCalloutTitle(variant: CalloutVariant): String = when (variant) {
        // Used when the variant is Remember.
        CalloutVariant.Remember -> "Remember"
        // Used when the variant is TryAtHome.
        CalloutVariant.TryAtHome -> "Try at home"
        // Used when the variant is LookClosely.
        CalloutVariant.LookClosely -> "Look closely"
    }

    // Blank or whitespace-only strings count as absent. A number primitive yields its text, and an
    // object or array value throws.
    private fun JsonObject.str(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }

    // Null when the key is absent or the value is not an integer.
    private fun JsonObject.int(key: String): Int? = this[key]?.jsonPrimitive?.intOrNull

    // A missing or non-numeric time becomes 0 rather than null.
    private fun JsonObject.millis(key: String): Long = this[key]?.jsonPrimitive?.longOrNull ?: 0L

    // Trims each item and drops empty ones before capping the count. Example: ["a", " ", "b", "c"]
    // with max 2 gives ["a", "b"].
    private fun JsonObject.strings(key: String, max: Int, clipTo: Int): List<String> =
        this[key]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull?.trim()?.takeIf { s -> s.isNotEmpty() } }
            ?.map { NotesLimits.clip(it, clipTo) }?.take(max).orEmpty()

    // Status strings must match the server's wire values exactly, and the default lines are shown
    // to the user when the server sends no message.
    private companion object {
        // The only status that maps to a Blocked outcome.
        const val BLOCKED = "blocked"
        // Treated the same as RATE_LIMITED.
        const val BUDGET = "budget"
        // Shares DEFAULT_LIMITED with BUDGET.
        const val RATE_LIMITED = "rate_limited"
        // Title fallback for saved sets, plans, sets and pages.
        const val UNTITLED = "Untitled notes"
        // Message used when a blocked status arrives without its own text.
        const val DEFAULT_BLOCKED = "Let's keep this to the lesson."
        // Message used for budget or rate_limited when no text is sent.
        const val DEFAULT_LIMITED = "That's a lot of notes for today - let's pick this up tomorrow."
        // Used when a refine succeeds without a "message".
        const val DEFAULT_REFINED = "Done - that change has landed."
        // Label for any version without its own label, including the one parseVersion builds for a
        // missing version.
        const val DEFAULT_VERSION_LABEL = "Earlier version"
    }
}
