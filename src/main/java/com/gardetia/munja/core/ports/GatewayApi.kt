package com.gardetia.munja.core.ports

/**
 * The gateway's HTTP surface. All calls are suspending.
 */
interface GatewayApi {
    /**
     * Logs a student in and returns the login result.
     */
    suspend fun login(studentId: String, password: String): LoginResult

    /**
     * Sends a chat message within a conversation.
     */
    suspend fun chat(
        idToken: String,
        message: String,
        conversationId: String?
    ): ChatOutcome
}
