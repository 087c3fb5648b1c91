/*
 * Starts and stops a foreground service that does nothing but show a low-importance notification
 * while a push is being fetched. The manager sends the start and stop intents, and the service
 * promotes itself to the foreground in onCreate.
 */
package io.element.android.libraries.push.impl.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import io.element.android.libraries.push.api.push.FetchPushForegroundServiceManager

class DefaultFetchPushForegroundServiceManager(private val context: Context) : FetchPushForegroundServiceManager {
    override fun start() {
        // startForegroundService requires the started service to call startForeground soon after,
        // which onCreate does.
        ContextCompat.startForegroundService(context, Intent(context, FetchPushService::class.java))
    }

    override fun stop() {
        // Stopping removes the service together with its foreground notification.
        context.stopService(Intent(context, FetchPushService::class.java))
    }
}

/** A foreground service that only shows that RUN is fetching a message. */
class FetchPushService : Service() {
    override fun onCreate() {
        super.onCreate()
        // The channel is created before startForeground, which needs it to post the notification.
        getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Mensajes entrantes", NotificationManager.IMPORTANCE_LOW))
        startForeground(
            NOTIFICATION_ID,
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("RUN")
                .setContentText("Buscando mensajes…")
                .build(),
        )
    }

    /**
     * Returns null, so the service can be started but not bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private companion object {
        const val CHANNEL_ID = "run_fetch_push"
        /**
         * A fixed id, so repeated starts reuse a single notification.
         */
        const val NOTIFICATION_ID = 24002
    }
}
