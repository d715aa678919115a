/*
 * Adapts the gateway's login and chat HTTP endpoints to the GatewayApi port. Each call builds its
 * JSON request body by hand, escaping strings through quote, and posts it to a path under baseUrl
 * with a blocking OkHttp call on the IO dispatcher. HTTP status codes become sealed result
 * variants. An IOException becomes a Failure carrying the exception message. The chat endpoint
 * additionally needs the idToken obtained elsewhere, sent as a bearer header.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.ports.ChatAction
import com.gardetia.munja.core.ports.ChatOutcome
import com.gardetia.munja.core.ports.ChatResult
import com.gardetia.munja.core.ports.GatewayApi
import com.gardetia.munja.core.ports.LoginResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

/**
 * [GatewayApi] adapter: talks to the gateway over HTTP with
 * kotlinx.serialization JSON, running every call on [Dispatchers.IO] so callers
 * stay main-safe.
 */
class OkHttpGatewayApi(
    private val client: OkHttpClient,
    private val baseUrl: String,
    private val json: Json = Json { ignoreUnknownKeys = true },
) : GatewayApi {

    // Shared by both request bodies, since both are built as raw JSON strings rather than
    // serialized objects.
    private val mediaType = "application/json; charset=utf-8".toMediaType()

    override suspend fun login(studentId: String, password: String): LoginResult =
        withContext(Dispatchers.IO) {
            // Both fields go through quote, so a password containing a quote or backslash still
            // yields valid JSON.
            val body = """{"studentId":${quote(studentId)},"password":${quote(password)}}"""
                .toRequestBody(mediaType)
            val request = Request.Builder().url("$baseUrl/login").post(body).build()
            try {
                // execute blocks the thread, which is why the whole body runs inside
                // withContext(Dispatchers.IO); use closes the response on every branch.
                client.newCall(request).execute().use { response ->
                    when (response.code) {
                        200 -> {
                            // The body is read once here. The token, studentId and grade fields
                            // are required, while displayName falls back to an empty string and
                            // role to null when absent or JSON null.
                            val obj = json.parseToJsonElement(response.body!!.string()).jsonObject
                            val student = obj["student"]!!.jsonObject
                            LoginResult.Success(
                                customToken = obj["token"]!!.jsonPrimitive.content,
                                studentId = student["studentId"]!!.jsonPrimitive.content,
                                displayName = student["displayName"]?.jsonPrimitive?.contentOrNull ?: "",
                                grade = student["grade"]!!.jsonPrimitive.int,
                                role = student["role"]?.jsonPrimitive?.contentOrNull,
                            )
                        }
                        // 400 and 401 map to dedicated variants; their response bodies are never
                        // read.
                        400 -> LoginResult.Malformed
                        401 -> LoginResult.BadCredentials
                        403 -> {
                            // A 403 with {"code":"account_blocked","error":"Suspended"} yields
                            // Blocked("Suspended"). An empty or non-JSON 403 body makes
                            // blockedMessage return null, giving Failure("HTTP 403").
                            val err = blockedMessage(response.body?.string().orEmpty())
                            if (err != null) LoginResult.Blocked(err) else LoginResult.Failure("HTTP 403")
                        }
                        else -> LoginResult.Failure("HTTP ${response.code}")
                    }
                }
            } catch (e: IOException) {
                // If the exception has no message, the fixed text "network" is used instead.
                LoginResult.Failure(e.message ?: "network")
            }
        }

    /**
     * Reads the blocked-login shape `{ "code": "account_blocked", "error": ... }`.
     * Returns the server-provided error only for that code and only if it is not blank;
     * otherwise null. Never throws on unrelated or unparsable 403 bodies.
     */
    private fun blockedMessage(body: String): String? =
        runCatching {
            val obj = json.parseToJsonElement(body).jsonObject
            val code = obj["code"]?.jsonPrimitive?.contentOrNull
            val error = obj["error"]?.jsonPrimitive?.contentOrNull
            // A blank error string with the right code still returns null, so the caller reports a
            // generic 403 instead of an empty block message.
            if (code == "account_blocked" && !error.isNullOrBlank()) error else null
        }.getOrNull()

    override suspend fun chat(idToken: String, message: String, conversationId: String?): ChatOutcome =
        withContext(Dispatchers.IO) {
            // With conversationId null and message "hi" this produces {"message":"hi"}. With
            // conversationId "c1" it produces {"message":"hi","conversationId":"c1"}.
            val bodyJson = buildString {
                append("""{"message":${quote(message)}""")
                if (conversationId != null) append(""","conversationId":${quote(conversationId)}""")
                append('}')
            }
            val body = bodyJson.toRequestBody(mediaType)
            // The token travels only in the Authorization header, never in the body.
            val request = Request.Builder().url("$baseUrl/chat")
                .addHeader("Authorization", "Bearer $idToken")
                .post(body).build()
            try {
                client.newCall(request).execute().use { response ->
                    when (response.code) {
                        200 -> {
                            val obj = json.parseToJsonElement(response.body!!.string()).jsonObject
                            // Any action string other than the four listed, for example an unknown
                            // future value, is treated as Blocked.
                            ChatOutcome.Ok(ChatResult(
                                action = when (obj["action"]!!.jsonPrimitive.content) {
                                    "answered" -> ChatAction.Answered
                                    "redirected" -> ChatAction.Redirected
                                    "greeted" -> ChatAction.Greeted
                                    "rate_limited" -> ChatAction.RateLimited
                                    else -> ChatAction.Blocked
                                },
                                text = obj["text"]!!.jsonPrimitive.content,
                            ))
                        }
                        // Callers can tell an expired or rejected token (401) and an oversized
                        // message (413) apart from other errors, which all collapse into Failure
                        // with the status code.
                        401 -> ChatOutcome.Unauthorized
                        413 -> ChatOutcome.TooLong
                        else -> ChatOutcome.Failure("HTTP ${response.code}")
                    }
                }
            } catch (e: IOException) {
                // Covers connection and read failures; the message text, or "network", is the only
                // detail kept.
                ChatOutcome.Failure(e.message ?: "network")
            }
        }

    /** Serialize a single string field via kotlinx so escaping is handled correctly. */
    private fun quote(s: String): String = json.encodeToString(String.serializer(), s)
}
