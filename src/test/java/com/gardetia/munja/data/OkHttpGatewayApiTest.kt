package com.gardetia.munja.data

import com.gardetia.munja.core.chat.AnswerBlock
import com.gardetia.munja.core.markdown.MarkdownParser
import com.gardetia.munja.core.ports.ChatAction
import com.gardetia.munja.core.ports.ChatOutcome
import com.gardetia.munja.core.ports.LoginResult
import com.gardetia.munja.core.session.LoginController
import com.gardetia.munja.core.session.LoginOutcome
import com.gardetia.munja.core.session.UserRole
import com.gardetia.munja.testing.StandIns
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OkHttpGatewayApiTest {
    private val api = OkHttpGatewayApi(StandIns.http, StandIns.gateway().url)

    @Test
    fun `login gives the custom token and student, and refuses wrong, empty and blocked ones`() = runBlocking {
        val ok = api.login(StandIns.STUDENT, StandIns.PASSWORD) as LoginResult.Success
        assertEquals(listOf(StandIns.STUDENT, "Kiran", "9"), listOf(ok.studentId, ok.displayName, ok.grade.toString()))
        assertTrue(ok.customToken.isNotBlank())
        assertEquals(LoginResult.BadCredentials, api.login(StandIns.STUDENT, "wrong"))
        assertEquals(LoginResult.Malformed, api.login("", StandIns.PASSWORD))
        assertTrue(api.login(StandIns.BLOCKED, StandIns.BLOCKED_PASSWORD) is LoginResult.Blocked)
    }

    @Test
    fun `chat answers the message in markdown, greets, caps the length and checks the token`() = runBlocking {
        val token = StandIns.login().idToken
        val reply = (api.chat(token, "Explain photosynthesis in green plants", null) as ChatOutcome.Ok).result
        assertEquals(ChatAction.Answered, reply.action)
        assertTrue(reply.text.contains("photosynthesis"))
        val kinds = MarkdownParser.parse(reply.text).map { it::class }.toSet()
        assertTrue(kinds.containsAll(listOf(AnswerBlock.Heading::class, AnswerBlock.BulletList::class, AnswerBlock.NumberedList::class, AnswerBlock.CodeBlock::class)))
        assertEquals(ChatAction.Greeted, (api.chat(token, "hello!", "c1") as ChatOutcome.Ok).result.action)
        assertEquals(ChatOutcome.TooLong, api.chat(token, "a".repeat(2001), null))
        assertEquals(ChatOutcome.Unauthorized, api.chat("1:forged.token", "Motion", null))
    }

    @Test
    fun `a login through the sign-in stand-in holds until revoked and comes back with a new login`() = runBlocking {
        val auth = FirebaseAuthSession()
        val store = FileSessionStore(Files.createTempDirectory("munja-session").toFile())
        val login = LoginController(api, auth, store)
        val session = (login.login(StandIns.TEACHER, StandIns.TEACHER_PASSWORD) as LoginOutcome.Success).session
        assertEquals(UserRole.Teacher, session.role)
        assertEquals(StandIns.TEACHER, auth.currentUid())
        assertEquals(StandIns.TEACHER, store.load()!!.studentId)
        assertTrue(api.chat(session.idToken, "Motion", null) is ChatOutcome.Ok)
        val refreshed = auth.freshIdToken(forceRefresh = true)!!
        assertNotEquals(session.idToken, refreshed)
        assertTrue(api.chat(refreshed, "Motion", null) is ChatOutcome.Ok)
        StandIns.gateway().revoke(StandIns.TEACHER)
        assertEquals(ChatOutcome.Unauthorized, api.chat(auth.freshIdToken(forceRefresh = true)!!, "Motion", null))
        val again = (login.login(StandIns.TEACHER, StandIns.TEACHER_PASSWORD) as LoginOutcome.Success).session
        assertTrue(api.chat(again.idToken, "Motion", null) is ChatOutcome.Ok)
        auth.signOut()
        assertEquals(null, auth.freshIdToken(forceRefresh = false))
    }
}
