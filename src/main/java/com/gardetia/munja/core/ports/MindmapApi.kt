package com.gardetia.munja.core.ports

/**
 * Abstract mind-map port: generates a mind map for a topic.
 */
interface MindmapApi {
    /**
     * Needs an ID token for the call; rejection comes back as Unauthorized, not an exception.
     */
    suspend fun generate(idToken: String, topic: String): MindmapGenerateOutcome
}
