package com.gardetia.munja.core.session

import com.gardetia.munja.core.ports.STALE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SessionReducerTest {
    @Test fun refusedTokenRefreshesOnceThenExpires() {
        val needs = SessionReducer.onUnauthorized(STALE)
        assertEquals(SessionState.NeedsRefresh(STALE), needs)
        assertEquals(STALE, needs.sessionOrNull())
        val refreshed = SessionReducer.onRefreshed(STALE, "fresh")
        assertEquals(SessionState.Active(STALE.copy(idToken = "fresh")), refreshed)
        assertEquals(SessionState.Expired, SessionReducer.onUnauthorizedAfterRefresh(STALE))
        assertNull(SessionState.Expired.sessionOrNull())
        assertNull(SessionReducer.cleared().sessionOrNull())
    }
}
