// A plain stand-in for Munja's LLM gateway (stubs/), for runs and tests on this machine. It answers
// every endpoint of the gateway's HTTP surface on 127.0.0.1, signs custom tokens for the sign-in
// stand-in and checks the ID tokens made from them, keeps note sets and decks per user in memory,
// and composes chat replies, quizzes, mind maps, note pages and slides from the words it is sent
// (Compose.kt), with no language model behind it.
package com.gardetia.munja.stub.gateway

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class GatewayStub private constructor(private val server: HttpServer, usersFile: File) {
    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    private val users: Map<String, User> = Json.parseToJsonElement(usersFile.readText()).jsonArray.map { it.jsonObject }
        .associate { o -> o.str("studentId")!! to User(o.str("password")!!, o.str("displayName"), o.int("grade")!!, o.str("role"), o.str("blocked")) }
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val revoked: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    private val store = Store()
    private val quizQuestionsServed = java.util.concurrent.ConcurrentHashMap<String, Int>()

    private class User(val password: String, val displayName: String?, val grade: Int, val role: String?, val blocked: String?)

    private class Reply(val code: Int, val body: JsonObject)
    private class Refused(val code: Int, message: String) : Exception(message)

    /** Every token of [uid] is refused with 401 until [uid] logs in again. */
    fun revoke(uid: String) {
        revoked += uid
    }

    /** Runs [block] while every notes and slides call waits; they are answered once it returns. */
    fun <T> holding(block: () -> T): T = synchronized(store) { block() }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            route(exchange)
        } catch (e: Refused) {
            Reply(e.code, obj("error" to e.message))
        } catch (e: NoSuchElementException) {
            Reply(404, obj("error" to e.message))
        } catch (e: IndexOutOfBoundsException) {
            Reply(404, obj("error" to "no such index"))
        } catch (e: Exception) {
            Reply(400, obj("error" to "bad request: ${e.message}"))
        }
        val bytes = reply.body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    private fun route(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.path
        val post = exchange.requestMethod == "POST"
        val body = if (post) Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject else JsonObject(emptyMap())
        if (path == "/login" && post) return login(body)
        val uid = uidOf(exchange.requestHeaders.getFirst("Authorization")) ?: throw Refused(401, "token no good")
        val user = users[uid] ?: throw Refused(401, "unknown user")
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val me = Caller(uid, user.displayName ?: uid, user.grade)
        return Reply(200, when (path to post) {
            "/chat" to true -> body.str("message")!!.let { if (it.length > 2000) throw Refused(413, "message too long") else chat(it, me) }
            "/feed" to false -> store.feed(me, query["limit"]?.toIntOrNull() ?: 10, query["exclude"].orEmpty().split(',').toSet())
            "/feedInteraction" to true -> store.interactions(me, body["events"]!!.jsonArray.map { it.jsonObject })
            "/mindmap" to true -> mindmap(body.str("topic").orEmpty())
            "/practice" to false -> obj("subjects" to subjectsJson(me.grade))
            "/practice" to true -> practice(uid, body)
            "/notes" to false, "/slides" to false -> synchronized(store) { store.get(path, me, query) }
            "/notes" to true -> synchronized(store) { store.notes(me, body) }
            "/slides" to true -> synchronized(store) { store.slides(me, body) }
            else -> throw Refused(404, "no such endpoint: ${exchange.requestMethod} $path")
        })
    }

    // A user is served at most QUIZ_QUESTIONS_A_DAY quiz questions a day; past that, rate_limited.
    private fun practice(uid: String, body: JsonObject): JsonObject {
        val key = "$uid ${java.time.LocalDate.now()}"
        val count = (body.int("count") ?: 5).coerceIn(1, 25)
        if ((quizQuestionsServed[key] ?: 0) + count > QUIZ_QUESTIONS_A_DAY) {
            return obj("status" to "rate_limited", "message" to "That's $QUIZ_QUESTIONS_A_DAY questions today. Come back tomorrow for more!")
        }
        return quiz(body).also { if ("quiz" in it) quizQuestionsServed.merge(key, count, Int::plus) }
    }

    private fun login(body: JsonObject): Reply {
        val id = body.str("studentId").orEmpty().trim()
        val password = body.str("password").orEmpty()
        if (id.isEmpty() || password.isEmpty()) return Reply(400, obj("error" to "studentId and password are required"))
        val user = users[id]
        if (user == null || !MessageDigest.isEqual(user.password.toByteArray(), password.toByteArray())) {
            return Reply(401, obj("error" to "wrong student id or password"))
        }
        if (user.blocked != null) return Reply(403, obj("code" to "account_blocked", "error" to user.blocked))
        revoked -= id
        val student = obj("studentId" to id, "displayName" to user.displayName, "grade" to user.grade, "role" to user.role)
        return Reply(200, obj("token" to customToken(id), "student" to student))
    }

    // Custom token: "<base64url uid>.<base64url HMAC-SHA256(uid)>" under this instance's secret.
    private fun customToken(uid: String): String =
        b64(uid.toByteArray()) + "." + b64(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(uid.toByteArray()))

    // ID token from the sign-in stand-in: "<issue counter>:<custom token>".
    private fun uidOf(header: String?): String? {
        val custom = header?.removePrefix("Bearer ")?.substringAfter(':', "") ?: return null
        val uid = runCatching { String(Base64.getUrlDecoder().decode(custom.substringBefore('.')), Charsets.UTF_8) }.getOrNull() ?: return null
        return uid.takeIf { MessageDigest.isEqual(customToken(it).toByteArray(), custom.toByteArray()) && it !in revoked }
    }

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    companion object {
        const val QUIZ_QUESTIONS_A_DAY = 250

        /** Starts a stand-in on 127.0.0.1:[port] (0 = a free port) with the users in [usersFile]. */
        fun start(port: Int = 0, usersFile: File = File("stubs/users.json")): GatewayStub {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            val threads = AtomicInteger()
            val pool = Executors.newCachedThreadPool { Thread(it, "gateway-stub-${threads.incrementAndGet()}").apply { isDaemon = true } }
            val stub = GatewayStub(server, usersFile)
            server.createContext("/") { stub.handle(it) }
            server.executor = pool
            server.start()
            return stub
        }

        /** Port from system property munja.gateway.port, else env MUNJA_GATEWAY_PORT, else 0 (a free port). */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = (System.getProperty("munja.gateway.port") ?: System.getenv("MUNJA_GATEWAY_PORT"))?.toInt() ?: 0
            val stub = start(port)
            println("Gateway stand-in listening on ${stub.url} (set munja.gateway.url to it)")
            Thread.currentThread().join()
        }
    }
}

/** Who is calling, from the checked token. */
internal class Caller(val uid: String, val name: String, val grade: Int)

/** Note sets and decks per user, plus each user's feed interactions; callers hold its lock. */
internal class Store {
    private class Doc(val owner: String, val fields: MutableMap<String, JsonElement>) {
        val snapshots = mutableMapOf<Int, Map<String, JsonElement>>()
        var nextVersion = 0
        /** A note set's planned pages, each written into the set when the app asks for it. */
        var drafts: List<JsonElement> = emptyList()
    }

    private val docs = mutableMapOf<String, Doc>()
    private val ids = AtomicInteger()
    private val seen = mutableMapOf<String, MutableSet<String>>()
    private var lastTime = 0L

    // Strictly increasing, so every change moves updatedAt.
    private fun now() = maxOf(System.currentTimeMillis(), lastTime + 1).also { lastTime = it }

    fun feed(me: Caller, limit: Int, exclude: Set<String>) = synchronized(this) {
        val seenByMe = seen[me.uid].orEmpty()
        // Cards already seen or answered go to the back.
        obj("items" to feedCards(me.grade).filter { it.str("id") !in exclude }
            .sortedBy { it.str("id") in seenByMe }.take(limit.coerceIn(1, 50)))
    }

    fun interactions(me: Caller, events: List<JsonObject>) = synchronized(this) {
        // Saves and reactions are taken and not kept: no later answer shows them.
        events.filter { it.str("kind") == "seen" || it.str("kind") == "answer" }
            .forEach { e -> seen.getOrPut(me.uid) { mutableSetOf() } += e.str("itemId")!! }
        obj("ok" to true)
    }

    private fun mine(me: Caller, id: String?, kind: String) =
        docs[id]?.takeIf { it.owner == me.uid && it.fields.containsKey(kind) } ?: throw NoSuchElementException("no such item: $id")

    private fun put(me: Caller, fields: Map<String, JsonElement>, idKey: String): String {
        val id = (if (idKey == "id") "note-" else "deck-") + ids.incrementAndGet()
        docs[id] = Doc(me.uid, (fields + (idKey to JsonPrimitive(id)) + ("updatedAt" to JsonPrimitive(now()))).toMutableMap())
        return id
    }

    /** GET /notes and /slides: curriculum, list and get. */
    fun get(path: String, me: Caller, query: Map<String, String>): JsonObject {
        val notes = path == "/notes"
        val content = if (notes) "pages" else "slides"
        return when {
            query.containsKey("curriculum") -> obj("grades" to curriculumJson())
            query.containsKey("list") -> obj((if (notes) "sets" else "decks") to docs.values.filter { it.owner == me.uid && it.fields.containsKey(content) }
                .map { JsonObject(it.fields) }.sortedByDescending { it.long("updatedAt") }.map { if (notes) noteSummary(it) else deckSummary(it) })
            else -> JsonObject(mine(me, query["get"], content).fields).let { if (notes) obj("set" to it) else obj("deck" to it) }
        }
    }

    /** POST /notes actions. */
    fun notes(me: Caller, body: JsonObject): JsonObject {
        if (body.str("action") == "plan") {
            val set = planNotes(me, body)
            // The set starts with no pages; a run that stops early leaves it incomplete.
            val id = put(me, set + ("pages" to JsonArray(emptyList())), "id")
            docs[id]!!.drafts = set["pages"]!!.jsonArray
            return obj("noteId" to id, "readBack" to set["plan"]!!.jsonObject.str("readBack"), "plan" to set["plan"])
        }
        val doc = mine(me, body.str("noteId"), "pages")
        val pages = doc.fields["pages"]!!.jsonArray
        return when (body.str("action")) {
            "page" -> {
                val index = body.int("pageIndex")!!
                obj("page" to (pages.firstOrNull { it.jsonObject.int("index") == index } ?: doc.drafts[index].also { page ->
                    doc.fields["pages"] = JsonArray((pages + page).sortedBy { it.jsonObject.int("index") })
                    touch(doc)
                }))
            }
            "refine" -> {
                val instruction = body.str("instruction").orEmpty().take(200)
                val scope = body["scope"]!!.jsonObject
                val indices = if (scope.str("kind") == "page") listOf(scope.int("index")!!.also { pages[it] }) else pages.indices.toList()
                val version = snapshot(doc, instruction)
                val redone = indices.map { refinePage(JsonObject(doc.fields), pages[it].jsonObject, instruction) }
                doc.fields["pages"] = JsonArray(pages.mapIndexed { i, p -> redone.firstOrNull { it.int("index") == i } ?: p })
                touch(doc)
                obj("pages" to redone, "version" to version, "message" to "Changed ${indices.size} page(s): $instruction")
            }
            "restore" -> obj("set" to restore(doc, body.int("versionIndex")!!, "pages"))
            else -> common(me, doc, body, "noteId")
        }
    }

    /** POST /slides actions. */
    fun slides(me: Caller, body: JsonObject): JsonObject {
        if (body.str("action") == "plan") {
            val source = body.str("sourceNoteId")?.let { docs[it] }?.takeIf { it.owner == me.uid }?.fields
            val now = now()
            val id = put(me, planDeck(me, body, source) + ("createdAt" to JsonPrimitive(now)), "deckId")
            return obj("deckId" to id, "deck" to JsonObject(docs[id]!!.fields))
        }
        val doc = mine(me, body.str("deckId"), "slides")
        val slides = doc.fields["slides"]!!.jsonArray.map { it.jsonObject }
        val index = body.int("index")
        fun setSlide(change: (JsonObject) -> JsonObject): JsonObject {
            slides[index!!]
            doc.fields["slides"] = JsonArray(slides.map { if (it.int("index") == index) change(it) else it })
            doc.fields["spareSeconds"] = JsonPrimitive(spareFor(JsonObject(doc.fields)))
            touch(doc)
            return obj("deck" to JsonObject(doc.fields))
        }
        return when (body.str("action")) {
            "slide" -> obj("slide" to slides[index!!])
            "seconds" -> setSlide { JsonObject(it + ("seconds" to JsonPrimitive(body.int("seconds")!!.coerceIn(60, 600)))) }
            "aside" -> setSlide { JsonObject(it + ("aside" to body["aside"]!!)) }
            "refine", "retime" -> {
                val instruction = body.str("instruction")?.take(200)
                val minutes = body.int("durationMinutes")
                val version = snapshot(doc, instruction ?: "Re-timed to $minutes minutes")
                val deck = JsonObject(doc.fields)
                doc.fields.putAll(if (instruction != null) refineDeck(deck, body["scope"]!!.jsonObject, instruction) else retimeDeck(deck, minutes!!))
                touch(doc)
                obj("deck" to JsonObject(doc.fields), "version" to version, "message" to (instruction?.let { "Changed: $it" } ?: "Re-timed to $minutes minutes"))
            }
            "restore" -> obj("deck" to restore(doc, body.int("versionIndex")!!, "slides", "durationMinutes", "spareSeconds"))
            "timings" -> {
                doc.fields["actualSeconds"] = body["actualSeconds"]!!.jsonArray
                touch(doc)
                obj("ok" to true)
            }
            else -> common(me, doc, body, "deckId")
        }
    }

    /** rename, delete and duplicate, the same for note sets and decks. */
    private fun common(me: Caller, doc: Doc, body: JsonObject, idKey: String): JsonObject {
        val deck = idKey == "deckId"
        val id = (doc.fields[if (deck) "deckId" else "id"] as JsonPrimitive).content
        return when (body.str("action")) {
            "rename" -> obj("ok" to true).also { doc.fields["title"] = JsonPrimitive(body.str("title")!!.trim().take(64)); touch(doc) }
            "delete" -> obj("ok" to true).also { docs.remove(id) }
            "duplicate" -> {
                val title = body.str("title") ?: "Copy of ${(doc.fields["title"] as JsonPrimitive).content}".take(64)
                val copy = doc.fields + ("title" to JsonPrimitive(title)) + if (deck) mapOf("createdAt" to JsonPrimitive(now())) else emptyMap()
                val copyId = put(me, copy, if (deck) "deckId" else "id")
                docs[copyId]!!.snapshots.putAll(doc.snapshots)
                docs[copyId]!!.nextVersion = doc.nextVersion
                docs[copyId]!!.drafts = doc.drafts
                obj(idKey to copyId)
            }
            else -> throw IllegalArgumentException("unknown action ${body.str("action")}")
        }
    }

    private fun touch(doc: Doc) {
        doc.fields["updatedAt"] = JsonPrimitive(now())
    }

    /** Keeps the content as it was before a change, and lists it among the last 8 versions. */
    private fun snapshot(doc: Doc, label: String): JsonObject {
        val index = doc.nextVersion++
        doc.snapshots[index] = doc.fields.toMap()
        val version = obj("index" to index, "label" to label.trim().take(64).ifEmpty { "Earlier version" }, "createdAt" to now())
        val versions = (doc.fields["versions"]?.jsonArray.orEmpty() + version).takeLast(8)
        doc.snapshots.keys.retainAll(versions.map { it.jsonObject.int("index") }.toSet())
        doc.fields["versions"] = JsonArray(versions)
        return version
    }

    private fun restore(doc: Doc, index: Int, vararg keys: String): JsonObject {
        val before = doc.snapshots[index] ?: throw NoSuchElementException("no version $index")
        keys.forEach { key -> before[key]?.let { doc.fields[key] = it } }
        touch(doc)
        return JsonObject(doc.fields)
    }

    private fun noteSummary(set: JsonObject) = obj(
        "id" to set["id"], "title" to set["title"], "grade" to set["grade"], "language" to set["language"],
        "pageCount" to set["pages"]!!.jsonArray.size, "updatedAt" to set["updatedAt"], "subject" to set["subject"],
    )

    private fun deckSummary(deck: JsonObject) = obj(
        "deckId" to deck["deckId"], "title" to deck["title"], "grade" to deck["grade"], "durationMinutes" to deck["durationMinutes"],
        "slideCount" to deck["slides"]!!.jsonArray.size, "language" to deck["language"], "updatedAt" to deck["updatedAt"],
    )
}
