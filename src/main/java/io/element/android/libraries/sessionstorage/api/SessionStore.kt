/*
 * Describes a stored login session and the store that keeps sessions by user id and remembers the
 * latest one.
 */
package io.element.android.libraries.sessionstorage.api

/**
 * Everything an authorised client call needs: who, with which token, at which server.
 */
data class SessionData(
    val userId: String,
    val accessToken: String,
    val homeserverUrl: String,
)

interface SessionStore {
    /**
     * Looks a session up by its user id; null when none is stored.
     */
    fun getSession(sessionId: String): SessionData?

    /** The session stored last, the one the app opens. */
    fun getLatestSession(): SessionData?

    fun storeData(sessionData: SessionData)
}
