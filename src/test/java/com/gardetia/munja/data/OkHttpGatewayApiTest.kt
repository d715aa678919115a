package com.gardetia.munja.data

import com.gardetia.munja.core.ports.ChatOutcome
import com.gardetia.munja.core.ports.LoginResult
import com.gardetia.munja.testing.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** The client's own status mappings that the screens never reach, since they don't send such requests. */
class OkHttpGatewayApiTest {
    private val api = OkHttpGatewayApi(StandIns.http, StandIns.gateway().url)

    @Test
    fun `a 400 login is Malformed and a 413 chat is TooLong`() = runBlocking {
        assertEquals(LoginResult.Malformed, api.login("", StandIns.PASSWORD))
        assertEquals(ChatOutcome.TooLong, api.chat(StandIns.login().idToken, "a".repeat(2001), null))
    }
}
