/*
 * Handles UnifiedPush register and unregister broadcasts inside the app. Registering reuses the
 * token's stored topic or creates a random one, saves it with the message in RunPushStore, and
 * broadcasts the new endpoint. Unregistering removes the token and broadcasts the unregistered
 * event. Both paths then start RunPushService in the foreground. The store is injected at the
 * start of each onReceive, so it must not be used before that.
 */
package io.element.android.libraries.pushproviders.unifiedpush

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import dev.zacsweers.metro.Inject
import io.element.android.libraries.architecture.bindings
import java.security.SecureRandom
import java.util.Base64

class RunInternalDistributorReceiver : BroadcastReceiver() {

    @Inject lateinit var store: RunPushStore

    override fun onReceive(context: Context, intent: Intent) {
        context.bindings<RunInternalPushBindings>().inject(this)

        when (intent.action) {
            ACTION_REGISTER -> register(context, intent)
            ACTION_UNREGISTER -> unregister(context, intent)
        }
    }

    private fun register(context: Context, intent: Intent) {
        // A missing token or message drops the request silently, and no reply broadcast is sent.
        val token = intent.getStringExtra(EXTRA_TOKEN) ?: return
        val message = intent.getStringExtra(EXTRA_MESSAGE_FOR_DISTRIBUTOR) ?: return

        // Reusing the existing topic keeps the endpoint stable when the same token registers
        // again.
        val topic = store.topicFor(token) ?: generateTopic()
        store.save(token, topic, message)

        val endpoint = "$PUSH_BASE_URL/$topic?up=1"
        val endpointIntent = Intent(ACTION_NEW_ENDPOINT).apply {
            // Limiting the broadcast to the app's own package keeps the endpoint from reaching
            // other apps.
            `package` = context.packageName
            putExtra(EXTRA_TOKEN, token)
            putExtra(EXTRA_ENDPOINT, endpoint)
        }
        context.sendBroadcast(endpointIntent)
        ContextCompat.startForegroundService(context, Intent(context, RunPushService::class.java))
    }

    private fun unregister(context: Context, intent: Intent) {
        val token = intent.getStringExtra(EXTRA_TOKEN) ?: return
        store.remove(token)

        val unregisteredIntent = Intent(ACTION_UNREGISTERED).apply {
            `package` = context.packageName
            putExtra(EXTRA_TOKEN, token)
        }
        context.sendBroadcast(unregisteredIntent)
        ContextCompat.startForegroundService(context, Intent(context, RunPushService::class.java))
    }

    // Random URL-safe topic name used as the last path segment of the push endpoint.
    private fun generateTopic(): String {
        // 24 random bytes encode to 32 URL-safe Base64 characters without padding, so with the
        // prefix a topic is 34 characters long.
        val bytes = ByteArray(24)
        SecureRandom().nextBytes(bytes)
        return "up" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    companion object {
        const val PUSH_BASE_URL = "https://push.service.example"
        const val ACTION_REGISTER = "org.unifiedpush.android.distributor.REGISTER"
        const val ACTION_UNREGISTER = "org.unifiedpush.android.distributor.UNREGISTER"
        const val ACTION_NEW_ENDPOINT = "org.unifiedpush.android.connector.NEW_ENDPOINT"
        const val ACTION_UNREGISTERED = "org.unifiedpush.android.connector.UNREGISTERED"
        const val EXTRA_TOKEN = "token"
        const val EXTRA_MESSAGE_FOR_DISTRIBUTOR = "message"
        const val EXTRA_ENDPOINT = "endpoint"
    }
}
