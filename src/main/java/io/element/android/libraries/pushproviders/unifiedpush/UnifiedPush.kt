/*
 * Lists UnifiedPush distributors and reads a push gateway's JSON payload into PushData.
 */
package io.element.android.libraries.pushproviders.unifiedpush

import io.element.android.libraries.pushproviders.api.Distributor
import io.element.android.libraries.pushproviders.api.PushData
import org.json.JSONObject

interface UnifiedPushDistributorProvider {
    /**
     * One entry per distributor that can be chosen.
     */
    fun getDistributors(): List<Distributor>
}

/** Reads a push gateway's notification JSON ({"notification": {"event_id", "room_id", "counts": {"unread"}}}). */
class UnifiedPushParser {
    /** Null when [message] isn't such a notification. */
    fun parse(message: ByteArray, clientSecret: String): PushData? = runCatching {
        // Malformed JSON, a missing notification object, or a missing event_id or room_id throws,
        // and runCatching turns that into null.
        val notification = JSONObject(String(message, Charsets.UTF_8)).getJSONObject("notification")
        // unread is null when counts is absent, but 0 when counts exists without unread, because
        // optInt defaults to 0.
        PushData(
            eventId = notification.getString("event_id"),
            roomId = notification.getString("room_id"),
            unread = notification.optJSONObject("counts")?.optInt("unread"),
            clientSecret = clientSecret,
        )
    }.getOrNull()
}
