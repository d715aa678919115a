package com.gardetia.munja.core.mindmap

import com.gardetia.munja.core.ports.AuthSession
import com.gardetia.munja.core.ports.MindmapApi
import com.gardetia.munja.core.ports.MindmapGenerateOutcome
import com.gardetia.munja.core.ports.SessionStore
import com.gardetia.munja.core.session.Session

/**
 * Drives the mind-map IO. On an unauthorized response it refreshes the ID token once and
 * retries; a refreshed session is saved to the store and returned with the map.
 */
class MindmapController(
    private val api: MindmapApi,
    private val auth: AuthSession,
    private val store: SessionStore,
) {
    suspend fun generate(session: Session, topic: String): MindmapResult {
        val first = api.generate(session.idToken, topic)
        if (first != MindmapGenerateOutcome.Unauthorized) return first.toResult(session)
        val token = auth.freshIdToken(true) ?: return MindmapResult.SessionExpired
        val fresh = session.copy(idToken = token)
        val retried = api.generate(fresh.idToken, topic)
        if (retried is MindmapGenerateOutcome.Ok) store.save(fresh)
        return retried.toResult(fresh)
    }

    private fun MindmapGenerateOutcome.toResult(session: Session): MindmapResult = when (this) {
        is MindmapGenerateOutcome.Ok -> MindmapResult.Ready(map, session)
        is MindmapGenerateOutcome.OutOfScope -> MindmapResult.OutOfScope(message)
        MindmapGenerateOutcome.Unauthorized -> MindmapResult.SessionExpired
        is MindmapGenerateOutcome.Failure -> MindmapResult.Error(FRIENDLY)
    }

    companion object {
        /** Message returned when generating fails. */
        const val FRIENDLY = "Couldn't make that mind map right now — let's try again."
    }
}
