/*
 * Handles one incoming push. It maps the push's client secret to a user, loads that user's stored
 * session, fetches the pushed event with the session's token, and posts a notification with the
 * sender as title and the body as text. Every step that finds nothing, and a fetch that fails,
 * ends with false and posts no notification.
 */
package io.element.android.libraries.push.impl

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import io.element.android.libraries.matrix.impl.encodePath
import io.element.android.libraries.matrix.impl.matrixHttp
import io.element.android.libraries.pushproviders.api.PushData
import io.element.android.libraries.pushproviders.api.PushHandler
import io.element.android.libraries.pushstore.api.clientsecret.PushClientSecret
import io.element.android.libraries.sessionstorage.api.SessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/** Fetches the pushed event from the homeserver of the session that the push belongs to and shows it. */
class DefaultPushHandler(
    private val context: Context,
    private val sessionStore: SessionStore,
    private val pushClientSecret: PushClientSecret,
) : PushHandler {
    override suspend fun handle(pushData: PushData, providerInfo: String): Boolean {
        // A secret that maps to no user ends handling before any request is made.
        val userId = pushClientSecret.getUserIdFromSecret(pushData.clientSecret) ?: return false
        val session = sessionStore.getSession(userId.value) ?: return false
        val event = try {
            // The blocking fetch runs on the IO dispatcher, against the session's own homeserver.
            withContext(Dispatchers.IO) {
                matrixHttp(
                    "${session.homeserverUrl}/_matrix/client/v3/rooms/${encodePath(pushData.roomId)}/event/${encodePath(pushData.eventId)}",
                    session.accessToken,
                )
            }
        } catch (error: Exception) {
            // Every exception from the fetch, HTTP or JSON, is logged with the provider and
            // reported as false.
            Timber.w(error, "Push from $providerInfo: the event could not be fetched")
            return false
        }
        val manager = context.getSystemService(NotificationManager::class.java) ?: return false
        // Created on every push, so the channel exists before notify is called.
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Mensajes", NotificationManager.IMPORTANCE_DEFAULT))
        // The id comes from the event id, so the same event pushed twice updates one notification
        // instead of adding a second one.
        manager.notify(
            pushData.eventId.hashCode(),
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(event.getString("sender"))
                .setContentText(event.optJSONObject("content")?.optString("body"))
                .setNumber(pushData.unread ?: 0)
                .build(),
        )
        return true
    }

    override suspend fun handleInvalid(providerInfo: String, data: String) {
        // Logs the raw data with the provider, for pushes that could not be parsed.
        Timber.w("Invalid push from $providerInfo: $data")
    }

    private companion object {
        const val CHANNEL_ID = "run_messages"
    }
}
