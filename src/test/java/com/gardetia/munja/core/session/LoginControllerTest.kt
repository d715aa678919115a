/*
 * Tests LoginController with a gateway that returns one fixed LoginResult and a FakeAuth serving
 * as both auth and session store. A success must exchange the custom token, build the session and
 * save it. Every refusal or failure must leave the store empty.
 */
package com.gardetia.munja.core.session

import com.gardetia.munja.core.ports.FakeAuth
import com.gardetia.munja.core.ports.GatewayApi
import com.gardetia.munja.core.ports.LoginResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginControllerTest {
    /**
     * chat must never be called during login, so the fake fails the test if it is.
     */
    private fun login(result: LoginResult, auth: FakeAuth = FakeAuth()) = runBlocking {
        val gateway = object : GatewayApi {
            override suspend fun login(studentId: String, password: String) = result
            override suspend fun chat(idToken: String, message: String, conversationId: String?) = error("unused")
        }
        LoginController(gateway, auth, auth).login("s1", "pw")
    }

    @Test fun successExchangesTheTokenAndSavesTheSession() {
        val auth = FakeAuth()
        // FakeAuth turns "custom" into "id-custom", and the role text " Teacher ", despite its
        // spaces, becomes UserRole.Teacher.
        val outcome = login(LoginResult.Success("custom", "s1", "Asha", 8, role = " Teacher "), auth)
        val session = Session("s1", "Asha", 8, idToken = "id-custom", role = UserRole.Teacher)
        assertEquals(LoginOutcome.Success(session), outcome)
        assertEquals(listOf(session), auth.saved)
        // With no role given, the session defaults to Student.
        assertEquals(UserRole.Student, (login(LoginResult.Success("c", "s2", "Ravi", 7)) as LoginOutcome.Success).session.role)
    }

    @Test fun refusalsLeaveTheStoreAlone() {
        val auth = FakeAuth()
        // Bad credentials and a malformed reply both map to Invalid, while Blocked keeps its
        // message.
        assertEquals(LoginOutcome.Invalid, login(LoginResult.BadCredentials, auth))
        assertEquals(LoginOutcome.Invalid, login(LoginResult.Malformed, auth))
        assertEquals(LoginOutcome.Error("Account paused"), login(LoginResult.Blocked("Account paused"), auth))
        // A transport failure's detail is replaced by FRIENDLY.
        assertEquals(LoginOutcome.Error(LoginController.FRIENDLY), login(LoginResult.Failure("timeout"), auth))
        assertTrue(auth.saved.isEmpty())
    }
}
