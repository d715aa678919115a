/*
 * Implements the feed port over HTTP using OkHttp. fetchFeed sends a GET to /feed and turns each
 * entry of the response's items array into a lesson or quiz card. postInteractions sends a POST to
 * /feedInteraction with a JSON body assembled by hand. Both methods run the blocking OkHttp call
 * on Dispatchers.IO and send the ID token as a bearer header. In both, HTTP 200 maps to Ok, 401 to
 * Unauthorized, and any other status or an IOException to Failure. The only state the methods
 * share is the injected client, the base URL and the Json instance.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.feed.FeedCard
import com.gardetia.munja.core.feed.OutgoingInteraction
import com.gardetia.munja.core.ports.FeedApi
import com.gardetia.munja.core.ports.FeedFetchOutcome
import com.gardetia.munja.core.ports.InteractionOutcome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

/**
 * OkHttp implementation of [FeedApi]. Sends the ID token as
 * `Authorization: Bearer`.
 */
class OkHttpFeedApi(
    private val client: OkHttpClient,
    private val baseUrl: String,
    private val json: Json = Json { ignoreUnknownKeys = true },
) : FeedApi {

    // Built once and reused as the content type of every POST body.
    private val mediaType = "application/json; charset=utf-8".toMediaType()

    override suspend fun fetchFeed(
        idToken: String,
        limit: Int,
        exclude: List<String>,
    ): FeedFetchOutcome = withContext(Dispatchers.IO) {
        val url = "$baseUrl/feed".toHttpUrl().newBuilder()
            .addQueryParameter("limit", limit.toString())
            .apply {
                // An empty exclude list leaves the parameter out entirely. Otherwise the ids
                // travel in a single comma-joined value, so ["a","b"] becomes exclude=a,b.
                if (exclude.isNotEmpty()) {
                    addQueryParameter("exclude", exclude.joinToString(","))
                }
            }
            .build()
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $idToken")
            .get()
            .build()
        try {
            // use() closes the response, and so its body, on every branch, including when parsing
            // throws.
            client.newCall(request).execute().use { response ->
                when (response.code) {
                    200 -> {
                        val body = response.body!!.string()
                        val root = json.parseToJsonElement(body).jsonObject
                        val items = root["items"]!!.jsonArray
                        // Parsing happens card by card, so one bad entry cannot fail the whole
                        // feed. parseCard returns null for a missing id, a missing chapter or an
                        // unknown type. An IllegalArgumentException also drops the entry, for
                        // example when the element is not an object or correctIndex is not an int.
                        val cards = items.mapNotNull { element ->
                            try {
                                parseCard(element.jsonObject)
                            } catch (e: IllegalArgumentException) {
                                null
                            }
                        }
                        FeedFetchOutcome.Ok(cards)
                    }
                    401 -> FeedFetchOutcome.Unauthorized
                    else -> FeedFetchOutcome.Failure("HTTP ${response.code}")
                }
            }
        } catch (e: IOException) {
            // Falls back to "network" when the exception carries no message.
            FeedFetchOutcome.Failure(e.message ?: "network")
        }
    }

    override suspend fun postInteractions(
        idToken: String,
        events: List<OutgoingInteraction>,
    ): InteractionOutcome = withContext(Dispatchers.IO) {
        val body = buildEventsJson(events).toRequestBody(mediaType)
        val request = Request.Builder()
            .url("$baseUrl/feedInteraction")
            .addHeader("Authorization", "Bearer $idToken")
            .post(body)
            .build()
        try {
            client.newCall(request).execute().use { response: Response ->
                when (response.code) {
                    200 -> InteractionOutcome.Ok
                    401 -> InteractionOutcome.Unauthorized
                    else -> InteractionOutcome.Failure("HTTP ${response.code}")
                }
            }
        } catch (e: IOException) {
            InteractionOutcome.Failure(e.message ?: "network")
        }
    }

    // id and chapter are required, and the type field selects the card variant. Missing text
    // fields become empty strings, a missing list becomes empty, a missing correctIndex becomes 0,
    // and imageUrl stays null.
    private fun parseCard(o: JsonObject): FeedCard? {
        val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return null
        val chapter = o["chapter"]?.jsonPrimitive?.contentOrNull ?: return null
        return when (o["type"]?.jsonPrimitive?.contentOrNull) {
            "lesson" -> FeedCard.Lesson(
                id = id,
                chapter = chapter,
                title = o["title"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                keyPoints = o["keyPoints"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty(),
                imageUrl = o["imageUrl"]?.jsonPrimitive?.contentOrNull,
            )
            "quiz" -> FeedCard.Quiz(
                id = id,
                chapter = chapter,
                question = o["question"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                options = o["options"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty(),
                correctIndex = o["correctIndex"]?.jsonPrimitive?.int ?: 0,
                explanation = o["explanation"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            )
            else -> null
        }
    }

    // Builds the request body by hand; string values are escaped through quote().
    private fun buildEventsJson(events: List<OutgoingInteraction>): String {
        // Fields whose value is null are left out. For instance, an event with kind "answer",
        // itemId "q1", chosenIndex 2 and no reaction produces
        // {"events":[{"kind":"answer","itemId":"q1","chosenIndex":2}]}.
        return buildString {
            append("{\"events\":[")
            events.forEachIndexed { i, e ->
                if (i > 0) append(",")
                append("{\"kind\":").append(quote(e.kind))
                append(",\"itemId\":").append(quote(e.itemId))
                e.chosenIndex?.let { append(",\"chosenIndex\":").append(it) }
                e.reaction?.let { append(",\"reaction\":").append(quote(it)) }
                append("}")
            }
            append("]}")
        }
    }

    // Encoding a String through its serializer yields a complete JSON string literal, with
    // surrounding quotes and escapes. For example, a"b becomes "a\"b".
    private fun quote(s: String): String =
        json.encodeToString(String.serializer(), s)
}
