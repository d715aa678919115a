package com.gardetia.munja.core.ports

import com.gardetia.munja.core.session.Session
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue

/** The session every controller test starts from; its token is the one a gateway may refuse. */
val STALE = Session(studentId = "s1", displayName = "Asha", grade = 8, idToken = "stale")

/** [STALE] after a forced refresh handed out "fresh". */
val FRESH = STALE.copy(idToken = "fresh")

/**
 * Test fake of the sign-in and session-store ports: each forced refresh hands out the next of
 * [tokens] (null once they run out); every saved session is kept in [saved].
 */
class FakeAuth(vararg tokens: String?) : AuthSession, SessionStore {
    private val fresh = ArrayDeque(tokens.toList())
    val saved = mutableListOf<Session>()
    var refreshes = 0

    override fun currentUid() = "s1"
    override suspend fun exchangeCustomToken(customToken: String) = "id-$customToken"
    override suspend fun freshIdToken(forceRefresh: Boolean): String? {
        check(forceRefresh) { "a refused token must be force-refreshed" }
        refreshes++
        return fresh.removeFirstOrNull()
    }
    override suspend fun signOut() {}
    override suspend fun load() = saved.lastOrNull()
    override suspend fun save(session: Session) { saved += session }
    override suspend fun clear() = saved.clear()
}

/**
 * The scripted answers of a fake gateway port, handed out in order (a call past the script
 * fails the test); [tokens] records the ID token each call carried.
 */
class Script(answers: List<Any> = emptyList()) {
    private val left = ArrayDeque(answers)
    val tokens = mutableListOf<String>()

    @Suppress("UNCHECKED_CAST")
    fun <T> next(token: String): T {
        tokens += token
        return left.removeFirst() as T
    }
}

/**
 * The refresh-once contract every controller call keeps: a refused token is force-refreshed and
 * the call replayed once; the refreshed session comes back and is saved only after the replay
 * got through; no fresh token, or a second refusal, means the session expired; a call that
 * goes through first time keeps the caller's session and saves nothing.
 */
fun <R> assertRefreshOnce(
    unauthorized: Any,
    ok: Any,
    expired: R,
    ready: (Session) -> R,
    call: suspend (auth: FakeAuth, script: Script) -> R,
) {
    fun run(auth: FakeAuth, vararg answers: Any): Pair<R, Script> =
        Script(answers.toList()).let { runBlocking { call(auth, it) } to it }

    val refreshed = FakeAuth("fresh")
    val (result, script) = run(refreshed, unauthorized, ok)
    assertEquals(ready(FRESH), result)
    assertEquals(listOf("stale", "fresh"), script.tokens)
    assertEquals(listOf(FRESH), refreshed.saved)

    val (noToken, once) = run(FakeAuth(), unauthorized)
    assertEquals(expired, noToken)
    assertEquals(listOf("stale"), once.tokens)

    val twice = FakeAuth("fresh", "fresher")
    assertEquals(expired, run(twice, unauthorized, unauthorized).first)
    assertEquals(1, twice.refreshes)
    assertTrue(twice.saved.isEmpty())

    val direct = FakeAuth("fresh")
    assertEquals(ready(STALE), run(direct, ok).first)
    assertEquals(0, direct.refreshes)
    assertTrue(direct.saved.isEmpty())
}

/** Runs [call] once against the scripted [answers]. */
fun <R> answerWith(vararg answers: Any, auth: FakeAuth = FakeAuth("fresh"), call: suspend (FakeAuth, Script) -> R): R =
    runBlocking { call(auth, Script(answers.toList())) }
