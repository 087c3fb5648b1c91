/*
 * Reads and writes a room's m.room.retention state event through the Matrix client-server API. An
 * absent or non-positive max_lifetime reads as null, so writing 0 later reads back as no
 * retention.
 */
package io.element.android.features.roomdetails.impl

import io.element.android.libraries.matrix.impl.encodePath
import io.element.android.libraries.matrix.impl.matrixHttp
import io.element.android.libraries.matrix.impl.nullIfNotFound
import org.json.JSONObject

/**
 * The trailing slash selects the event with an empty state key.
 */
private fun retentionUrl(homeserverUrl: String, roomId: String) =
    "$homeserverUrl/_matrix/client/v3/rooms/${encodePath(roomId)}/state/m.room.retention/"

/**
 * The room's m.room.retention max_lifetime in ms; null when the room has none. Blocking; a non-2xx answer other than
 * 404 throws with the HTTP code in its message.
 */
internal fun runRetentionRead(homeserverUrl: String, accessToken: String, roomId: String): Long? =
    nullIfNotFound { matrixHttp(retentionUrl(homeserverUrl, roomId), accessToken) }?.optLong("max_lifetime")?.takeIf { it > 0 }

/** Sets the room's m.room.retention max_lifetime. Blocking; a non-2xx answer throws with the HTTP code in its message. */
internal fun runRetentionWrite(homeserverUrl: String, accessToken: String, roomId: String, lifetimeMs: Long) {
    // The PUT replaces the event's whole content, e.g. {"max_lifetime":86400000} for one day.
    matrixHttp(retentionUrl(homeserverUrl, roomId), accessToken, "PUT", JSONObject().put("max_lifetime", lifetimeMs).toString().toByteArray())
}
