/*
 * Keeps a foreground service that holds one long-lived HTTP stream for each stored push topic and
 * turns each JSON line it receives into a push for the app. onStartCommand reconciles the running
 * jobs with the store. Jobs for topics that are no longer stored are cancelled along with their
 * open calls, and missing or finished jobs are relaunched on an IO scope. Each job loops forever
 * and reconnects five seconds after its stream ends or fails. Message lines are parsed with the
 * session's client secret and passed to the push handler, while the fetch foreground service runs
 * around the handling.
 */
package io.element.android.libraries.pushproviders.unifiedpush

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import dev.zacsweers.metro.Inject
import io.element.android.libraries.architecture.bindings
import io.element.android.libraries.matrix.api.core.UserId
import io.element.android.libraries.push.api.push.FetchPushForegroundServiceManager
import io.element.android.libraries.pushproviders.api.PushHandler
import io.element.android.libraries.pushstore.api.clientsecret.PushClientSecret
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber

class RunPushService : Service() {
    /**
     * SupervisorJob lets one topic's stream fail without cancelling the other topics' jobs or the
     * scope itself.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Maps each topic to its listening job. Only restartStreams and onDestroy read or write it.
     */
    private val jobs = mutableMapOf<String, Job>()
    // A job's cancellation doesn't reach a blocking read, so each topic's call is cancelled with it.
    private val calls = ConcurrentHashMap<String, Call>()
    private val json = Json { ignoreUnknownKeys = true }

    // No read timeout: the stream stays open and waits for events.
    private val httpClient by lazy {
        OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .connectTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    @Inject
    lateinit var store: RunPushStore

    @Inject
    lateinit var pushParser: UnifiedPushParser

    @Inject
    lateinit var pushHandler: PushHandler

    @Inject
    lateinit var pushClientSecret: PushClientSecret

    @Inject
    lateinit var fetchPushForegroundServiceManager: FetchPushForegroundServiceManager

    override fun onCreate() {
        super.onCreate()
        // Fields are injected first, so store, parser and handler are set before restartStreams or
        // any stream uses them.
        bindings<RunInternalPushBindings>().inject(this)
        createChannel()
        // The service goes to the foreground as soon as it is created, with an ongoing
        // low-priority notification on the channel made just above.
        startForeground(
            NOTIFICATION_ID,
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("RUN")
                .setContentText("Recibiendo llamadas y mensajes")
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build()
        )
        Timber.d("RUN internal push service started")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        restartStreams()
        // START_STICKY asks the system to recreate the service after it is killed. The intent is
        // ignored, so every start simply re-syncs with the store.
        return START_STICKY
    }

    private fun restartStreams() {
        val entries = store.allEntries()
        val topics = entries.map { it.topic }.toSet()
        // Example: running topics {a, b} and stored topics {b, c} cancel a's job and call, keep b
        // if it is still active, and launch c.
        jobs.keys.filterNot { it in topics }.forEach { topic ->
            jobs.remove(topic)?.cancel()
            calls.remove(topic)?.cancel()
        }
        entries.forEach { entry ->
            val active = jobs[entry.topic]?.isActive == true
            if (!active) {
                jobs[entry.topic] = serviceScope.launch { listenForever(entry) }
            }
        }
        Timber.d("RUN internal push active topics: ${entries.size}")
    }

    private suspend fun listenForever(entry: RunPushStore.Entry) {
        // The loop ends only through cancellation, when delay throws. Any other end of listen,
        // clean or failed, is logged if needed and retried.
        while (true) {
            try {
                listen(entry)
            } catch (error: Exception) {
                Timber.w(error, "RUN push stream failed for ${entry.topic}")
            }
            delay(STREAM_RETRY_DELAY_MS)
        }
    }

    private suspend fun listen(entry: RunPushStore.Entry) {
        val url = "https://relay.example/${entry.topic}/json"
        val request = Request.Builder().url(url).get().build()
        Timber.d("RUN connecting push stream")
        val call = httpClient.newCall(request)
        // Replaces the topic's previous call, which has already finished by the time the loop
        // reconnects.
        calls[entry.topic] = call
        // A job cancelled before the call was stored finds no call to cancel, so it stops here.
        currentCoroutineContext().ensureActive()
        // execute blocks the IO thread, and the body is then read line by line until the server
        // closes it. use closes the response on every exit path.
        call.execute().use { response ->
            if (!response.isSuccessful) {
                Timber.w("RUN push HTTP ${response.code}")
                return
            }
            val source = response.body?.source() ?: return
            // Each non-blank line is one JSON envelope, and a null line ends the loop.
            while (!source.exhausted()) {
                val line = source.readUtf8Line() ?: break
                if (line.isNotBlank()) {
                    processNtfyLine(line, entry)
                }
            }
        }
    }

    private suspend fun processNtfyLine(line: String, entry: RunPushStore.Entry) {
        val envelope = try {
            json.parseToJsonElement(line).jsonObject
        } catch (error: Exception) {
            Timber.w(error, "Invalid RUN push envelope")
            return
        }
        // Only envelopes whose event field is message carry a payload, so all others are dropped.
        if (envelope["event"]?.jsonPrimitive?.content != "message") {
            return
        }
        val base64Payload = envelope["message"]?.jsonPrimitive?.content ?: return
        // The topic's session id is used as the user id whose client secret goes to the parser.
        val clientSecret = pushClientSecret.getSecretForUser(UserId(entry.sessionId))
        val pushData = pushParser.parse(base64Payload.toByteArray(Charsets.UTF_8), clientSecret)
        if (pushData == null) {
            Timber.w("Invalid RUN push payload")
            pushHandler.handleInvalid("RUN", base64Payload)
            return
        }
        // The fetch foreground service is started before handling and stopped only when handle
        // returns false. When it returns true, the service is left running.
        fetchPushForegroundServiceManager.start()
        val wasDisplayed = pushHandler.handle(pushData, "RUN")
        if (!wasDisplayed) {
            fetchPushForegroundServiceManager.stop()
        }
    }

    override fun onDestroy() {
        jobs.values.forEach { it.cancel() }
        jobs.clear()
        // Calls are aborted as well, so threads blocked in a read wake up and their loops can end
        // with the scope.
        calls.values.forEach { it.cancel() }
        serviceScope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun createChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        // Low importance keeps the ongoing notification quiet. Creating a channel whose id already
        // exists does not add a second channel.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "RUN en segundo plano",
            NotificationManager.IMPORTANCE_LOW
        )
        channel.description = "Mantiene activas las llamadas y notificaciones de RUN"
        channel.setShowBadge(false)
        manager.createNotificationChannel(channel)
    }

    companion object {
        private const val CHANNEL_ID = "run_internal_push"
        private const val NOTIFICATION_ID = 24001
        /**
         * The pause between one stream attempt and the next, whether the stream ended cleanly,
         * with an HTTP error or with an exception.
         */
        private const val STREAM_RETRY_DELAY_MS = 5000L
    }
}
