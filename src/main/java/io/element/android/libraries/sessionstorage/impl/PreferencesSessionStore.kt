/*
 * Keeps each session as a JSON string under "session_" plus its user id, and keeps the latest user
 * id under "latest"; reads rebuild SessionData from that JSON.
 */
package io.element.android.libraries.sessionstorage.impl

import android.content.Context
import io.element.android.libraries.sessionstorage.api.SessionData
import io.element.android.libraries.sessionstorage.api.SessionStore
import org.json.JSONObject

/** Keeps each session as JSON in the app's SharedPreferences, under its user id. */
class PreferencesSessionStore(context: Context) : SessionStore {
    private val prefs = context.getSharedPreferences("run_sessions", Context.MODE_PRIVATE)

    override fun getSession(sessionId: String): SessionData? {
        // A missing key gives null. A stored JSON that lacks a field throws JSONException at
        // getString.
        val json = prefs.getString("session_$sessionId", null)?.let(::JSONObject) ?: return null
        return SessionData(json.getString("user_id"), json.getString("access_token"), json.getString("homeserver_url"))
    }

    /**
     * Resolves in two steps: the latest user id, then that user's session.
     */
    override fun getLatestSession(): SessionData? = prefs.getString("latest", null)?.let(::getSession)

    override fun storeData(sessionData: SessionData) {
        val json = JSONObject()
            .put("user_id", sessionData.userId)
            .put("access_token", sessionData.accessToken)
            .put("homeserver_url", sessionData.homeserverUrl)
        // Both values are written in one edit, so "latest" never points at a session that was not
        // written with it. Storing the same user again overwrites that user's entry.
        prefs.edit().putString("session_${sessionData.userId}", json.toString()).putString("latest", sessionData.userId).apply()
    }
}
