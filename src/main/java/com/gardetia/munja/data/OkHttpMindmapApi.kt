/*
 * Posts a topic to an HTTP endpoint and turns the reply into a MindmapGenerateOutcome. generate
 * sends a JSON body with the ID token as a bearer header, runs on the IO dispatcher, and sorts the
 * reply by status code. Only a 200 reaches parse, which reads either an out-of-scope notice or a
 * full map of branches and leaves. Network errors and unreadable bodies come back as Failure
 * values.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.mindmap.Branch
import com.gardetia.munja.core.mindmap.Category
import com.gardetia.munja.core.mindmap.Leaf
import com.gardetia.munja.core.mindmap.MindMap
import com.gardetia.munja.core.ports.MindmapApi
import com.gardetia.munja.core.ports.MindmapGenerateOutcome
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType

/**
 * [MindmapApi] backed by an HTTP POST to `$baseUrl/mindmap`.
 *
 * The ID token rides in the `Authorization: Bearer` header.
 */
class OkHttpMindmapApi(
    private val client: OkHttpClient,
    private val baseUrl: String,
    private val json: Json = Json { ignoreUnknownKeys = true },
) : MindmapApi {

    // execute() blocks its thread, so the whole call runs on Dispatchers.IO instead of the
    // caller's dispatcher.
    override suspend fun generate(idToken: String, topic: String): MindmapGenerateOutcome =
        withContext(Dispatchers.IO) {
            // buildJsonObject escapes the topic, so quotes or newlines in it still give valid
            // JSON.
            val body = buildJsonObject { put("topic", topic) }.toString()
                .toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url("$baseUrl/mindmap")
                .addHeader("Authorization", "Bearer $idToken")
                .post(body)
                .build()
            try {
                // use closes the response on every branch, including the ones that never read the
                // body.
                client.newCall(request).execute().use { response ->
                    when (response.code) {
                        // A 200 with no body becomes an empty string, which parse maps to
                        // Failure("Bad response").
                        200 -> parse(response.body?.string().orEmpty())
                        401 -> MindmapGenerateOutcome.Unauthorized
                        else -> MindmapGenerateOutcome.Failure("HTTP ${response.code}")
                    }
                }
            } catch (e: IOException) {
                // Only IOException is caught here; a timeout or refused connection gives its
                // message, or "network error" when that message is null.
                MindmapGenerateOutcome.Failure(e.message ?: "network error")
            }
        }

    /** 200 carries either a built map or the friendly out-of-scope nudge. */
    private fun parse(text: String): MindmapGenerateOutcome = runCatching {
        // Non-JSON text, a non-object root, a required key missing at a !!, or a non-array list
        // all throw here and end as Failure("Bad response") through getOrElse.
        val obj = json.parseToJsonElement(text).jsonObject
        // This check comes first, so an out-of-scope reply needs no topic or branches.
        if (obj["status"]?.jsonPrimitive?.contentOrNull == "out_of_scope") {
            MindmapGenerateOutcome.OutOfScope(
                obj["message"]?.jsonPrimitive?.contentOrNull
                    ?: "Let's keep it to your school subjects.",
            )
        } else {
            MindmapGenerateOutcome.Ok(
                MindMap(
                    topic = obj["topic"]!!.jsonPrimitive.content,
                    subtitle = obj["subtitle"]?.jsonPrimitive?.contentOrNull,
                    branches = obj["branches"]!!.jsonArray.map { el ->
                        val b = el.jsonObject
                        // uppercase() ignores the device locale, so "cause" maps to CAUSE; an
                        // unknown name makes valueOf throw, which fails the whole reply.
                        Branch(
                            category = Category.valueOf(b["category"]!!.jsonPrimitive.content.uppercase()),
                            label = b["label"]!!.jsonPrimitive.content,
                            detail = b["detail"]?.jsonPrimitive?.contentOrNull,
                            leaves = b["leaves"]!!.jsonArray.map { lf ->
                                val l = lf.jsonObject
                                Leaf(
                                    label = l["label"]!!.jsonPrimitive.content,
                                    detail = l["detail"]?.jsonPrimitive?.contentOrNull,
                                )
                            },
                        )
                    },
                ),
            )
        }
    }.getOrElse { MindmapGenerateOutcome.Failure("Bad response") }
}
