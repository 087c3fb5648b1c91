/*
 * Implements the Matrix client and its notification settings as plain client-server HTTP calls to
 * the session's homeserver. Every request goes through api, which runs the blocking call on the IO
 * dispatcher and throws HttpException on a non-2xx answer; apiOrNull turns a 404 into null. DM
 * lookup, room info and the recent-DM list all read the m.direct account data, filtered by the
 * joined-room list, and createDM writes to that same account data after it creates a room. Rooms
 * come back as inner HttpRoom objects that reuse the client's api and token.
 */
package io.element.android.libraries.matrix.impl

import io.element.android.libraries.matrix.api.MatrixClient
import io.element.android.libraries.matrix.api.core.RoomAlias
import io.element.android.libraries.matrix.api.core.RoomId
import io.element.android.libraries.matrix.api.core.SessionId
import io.element.android.libraries.matrix.api.core.UserId
import io.element.android.libraries.matrix.api.notificationsettings.NotificationSettingsService
import io.element.android.libraries.matrix.api.room.MatrixRoom
import io.element.android.libraries.matrix.api.room.RecentDirectRoom
import io.element.android.libraries.matrix.api.room.RoomInfo
import io.element.android.libraries.matrix.api.user.MatrixUser
import io.element.android.libraries.sessionstorage.api.SessionData
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Matrix client-server API over HTTP, to the session's homeserver, with the session's access token.
 */
class HttpMatrixClient(val session: SessionData) : MatrixClient, NotificationSettingsService {
    override val sessionId = SessionId(session.userId)
    override val homeserverUrl = session.homeserverUrl
    private val directPath = "/user/${encodePath(session.userId)}/account_data/m.direct"

    /**
     * Prefixes the homeserver URL and /_matrix/client/v3, and serialises the body to JSON bytes.
     * It returns the parsed answer and throws HttpException on any non-2xx code.
     */
    private suspend fun api(path: String, method: String = "GET", body: JSONObject? = null) = withContext(Dispatchers.IO) {
        matrixHttp("$homeserverUrl/_matrix/client/v3$path", session.accessToken, method, body?.toString()?.toByteArray())
    }

    /**
     * A 404 becomes null, for example when the account data or the state event was never set;
     * other failures still throw.
     */
    private suspend fun apiOrNull(path: String) = nullIfNotFound { api(path) }

    /** m.direct (user id → room ids), only the rooms that the user is still in. */
    private suspend fun joinedDirectRooms(): Map<String, List<String>> {
        // An account with no m.direct yet is read as an empty object, which gives an empty map.
        val direct = apiOrNull(directPath) ?: JSONObject()
        val joined = api("/joined_rooms").getJSONArray("joined_rooms").strings().toSet()
        // Each user keeps the m.direct order, minus rooms that are no longer joined. For example,
        // {"@bob": ["!a", "!b"]} with only !b joined gives {"@bob": ["!b"]}, and a user whose
        // rooms were all left keeps an empty list.
        return direct.keys().asSequence().associateWith { user -> direct.getJSONArray(user).strings().filter { it in joined } }
    }

    /**
     * Returns the first joined room listed for the user. The result is null when the user has no
     * m.direct entry or the entry's list is empty. Each call makes two requests.
     */
    override suspend fun findDM(userId: UserId): RoomId? =
        joinedDirectRooms()[userId.value]?.firstOrNull()?.let(::RoomId)

    override suspend fun createDM(userId: UserId, isEncrypted: Boolean): RoomId {
        val initialState = JSONArray()
        if (isEncrypted) {
            // The encryption event has an empty state key and the megolm algorithm. When
            // isEncrypted is false, initial_state stays an empty array.
            initialState.put(JSONObject().put("type", "m.room.encryption").put("state_key", "").put("content", JSONObject().put("algorithm", "m.megolm.v1.aes-sha2")))
        }
        val body = JSONObject()
            .put("is_direct", true)
            .put("preset", "trusted_private_chat")
            .put("invite", JSONArray().put(userId.value))
            .put("initial_state", initialState)
        // The room must exist first, because its id is what gets added to m.direct.
        val roomId = api("/createRoom", "POST", body).getString("room_id")
        // m.direct is read again just before the write. The PUT replaces the whole object, so the
        // other users' entries and the earlier rooms have to be carried over.
        val direct = apiOrNull(directPath) ?: JSONObject()
        // A user with no entry yet gets a new array holding only this room.
        direct.put(userId.value, (direct.optJSONArray(userId.value) ?: JSONArray()).put(roomId))
        api(directPath, "PUT", direct)
        return RoomId(roomId)
    }

    /**
     * Makes at least three requests: m.direct with joined rooms, then the alias and encryption
     * state events.
     */
    override suspend fun getRoom(roomId: RoomId): MatrixRoom {
        // The room counts as a DM when it appears in any user's joined m.direct list.
        val isDm = joinedDirectRooms().values.any { roomId.value in it }
        // Fetches use a trailing slash, which addresses each state event by its empty state key.
        val statePath = "/rooms/${encodePath(roomId.value)}/state"
        // A missing alias event or an empty alias gives a null alias; the room is encrypted
        // exactly when an m.room.encryption state event exists.
        val info = RoomInfo(
            canonicalAlias = apiOrNull("$statePath/m.room.canonical_alias/")?.optString("alias")?.takeIf { it.isNotEmpty() }?.let(::RoomAlias),
            isEncrypted = apiOrNull("$statePath/m.room.encryption/") != null,
        )
        return HttpRoom(roomId, isDm, info)
    }

    /**
     * Gives one entry per user and room pair, in m.direct key order. The profile is fetched once
     * per room, so a user with two DMs is fetched twice.
     */
    override suspend fun getRecentDirectRooms(): List<RecentDirectRoom> =
        joinedDirectRooms().flatMap { (user, rooms) ->
            rooms.map { RecentDirectRoom(RoomId(it), getProfile(UserId(user))) }
        }

    private suspend fun getProfile(userId: UserId): MatrixUser {
        // Any failure gives an empty profile, so the user is still listed, with only their id.
        val profile = runCatching { api("/profile/${encodePath(userId.value)}") }.getOrDefault(JSONObject())
        return MatrixUser(userId, profile.optString("displayname").ifEmpty { null })
    }

    override suspend fun searchUsers(searchTerm: String): List<MatrixUser> {
        // Asks for at most 20 results, kept in the order the server returns them.
        val results = api("/user_directory/search", "POST", JSONObject().put("search_term", searchTerm).put("limit", 20)).getJSONArray("results")
        return (0 until results.length()).map {
            val user = results.getJSONObject(it)
            // A missing or empty display_name becomes null, so the row falls back to the user id.
            MatrixUser(UserId(user.getString("user_id")), user.optString("display_name").ifEmpty { null })
        }
    }

    override suspend fun isUserIdentityUnknown(userId: UserId): Boolean {
        // An empty device list asks for all of the user's devices.
        val query = JSONObject().put("device_keys", JSONObject().put(userId.value, JSONArray()))
        // The identity is unknown when the answer has no master_keys or master_keys lacks this
        // user; the != true check covers both cases.
        return api("/keys/query", "POST", query).optJSONObject("master_keys")?.has(userId.value) != true
    }

    /**
     * Returns this client, since it also implements NotificationSettingsService.
     */
    override fun notificationSettingsService(): NotificationSettingsService = this

    override suspend fun unmuteRoom(roomId: RoomId, isEncrypted: Boolean, isOneToOne: Boolean) {
        // The encoded room id serves as the rule id in both the override and the room rule kinds.
        val ruleId = encodePath(roomId.value)
        // A room that isn't muted has no override rule.
        nullIfNotFound { api("/pushrules/global/override/$ruleId", "DELETE") }
        // Chooses the default underride rule that applies to this kind of room. For example, an
        // encrypted one-to-one room uses .m.rule.encrypted_room_one_to_one.
        val defaultRule = when {
            isEncrypted && isOneToOne -> ".m.rule.encrypted_room_one_to_one"
            isOneToOne -> ".m.rule.room_one_to_one"
            isEncrypted -> ".m.rule.encrypted"
            else -> ".m.rule.message"
        }
        // Only string actions equal to notify count; a tweak object is never a match.
        val actions = api("/pushrules/global/underride/$defaultRule/actions").getJSONArray("actions")
        if ((0 until actions.length()).none { actions.opt(it) == "notify" }) {
            // When the default does not notify, for example when its actions are ["dont_notify"],
            // a room rule that notifies is added so the unmuted room still alerts.
            api("/pushrules/global/room/$ruleId", "PUT", JSONObject().put("actions", JSONArray().put("notify")))
        }
    }

    /**
     * Inner, so it shares the outer client's api, homeserver URL and session token.
     */
    private inner class HttpRoom(
        override val roomId: RoomId,
        override val isDm: Boolean,
        override val info: RoomInfo,
    ) : MatrixRoom {
        private val path = "/rooms/${encodePath(roomId.value)}"

        /**
         * Failures are returned inside the Result and are not thrown; the leave endpoint gets an
         * empty JSON object as its body.
         */
        override suspend fun leave() = runCatching { api("$path/leave", "POST", JSONObject()); Unit }

        /**
         * Uploads the file and then sends a message that points at it. Failure of either step
         * comes back in the Result.
         */
        override suspend fun sendFile(file: File, msgtype: String) = runCatching {
            val contentUri = withContext(Dispatchers.IO) {
                // The whole file is read into memory and posted as raw bytes to the media upload
                // endpoint, which answers with the content URI.
                matrixHttp(
                    url = "$homeserverUrl/_matrix/media/v3/upload?filename=${encodePath(file.name)}",
                    accessToken = session.accessToken,
                    method = "POST",
                    body = file.readBytes(),
                    contentType = "application/octet-stream",
                ).getString("content_uri")
            }
            val content = JSONObject().put("msgtype", msgtype).put("body", file.name).put("url", contentUri)
            // A new random transaction id per call, so each call sends a separate event.
            api("$path/send/m.room.message/${UUID.randomUUID()}", "PUT", content)
            Unit
        }
    }
}

/**
 * getString throws JSONException when an element is not a string.
 */
private fun JSONArray.strings() = (0 until length()).map { getString(it) }
