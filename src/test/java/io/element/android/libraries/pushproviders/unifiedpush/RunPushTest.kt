/*
 * Exercises the app's own UnifiedPush distributor: the receiver that registers and unregisters
 * topics, the boot receiver, and RunPushService, which turns pushes into notifications. Every test
 * builds on signedIn() and on a RunPushStore over the same app context, so entries the receivers
 * save are visible to the store. A push goes from the test to the push.service.example endpoint,
 * into that topic's queue in StandInServer, down the relay.example stream to the service and on to
 * NotificationManager, where Robolectric shadows check it.
 */
package io.element.android.libraries.pushproviders.unifiedpush

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import io.element.android.libraries.matrix.impl.encodePath
import io.element.android.libraries.matrix.impl.matrixHttp
import io.element.android.libraries.pushproviders.api.Distributor
import io.element.android.libraries.pushproviders.unifiedpush.RunInternalDistributorReceiver.Companion.ACTION_NEW_ENDPOINT
import io.element.android.libraries.pushproviders.unifiedpush.RunInternalDistributorReceiver.Companion.ACTION_REGISTER
import io.element.android.libraries.pushproviders.unifiedpush.RunInternalDistributorReceiver.Companion.ACTION_UNREGISTER
import io.element.android.libraries.pushproviders.unifiedpush.RunInternalDistributorReceiver.Companion.ACTION_UNREGISTERED
import io.element.android.libraries.pushproviders.unifiedpush.RunInternalDistributorReceiver.Companion.EXTRA_ENDPOINT
import io.element.android.libraries.pushproviders.unifiedpush.RunInternalDistributorReceiver.Companion.EXTRA_MESSAGE_FOR_DISTRIBUTOR
import io.element.android.libraries.pushproviders.unifiedpush.RunInternalDistributorReceiver.Companion.EXTRA_TOKEN
import io.element.android.x.ALICE
import io.element.android.x.BOB
import io.element.android.x.createDM
import io.element.android.x.signedIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class RunPushTest {
    private val app = signedIn()
    private val store = RunPushStore(app)

    /**
     * Calls onReceive directly, putting the session id in EXTRA_MESSAGE_FOR_DISTRIBUTOR; the token
     * may be null.
     */
    private fun receive(action: String, token: String?) = RunInternalDistributorReceiver().onReceive(
        app,
        Intent(action).putExtra(EXTRA_TOKEN, token).putExtra(EXTRA_MESSAGE_FOR_DISTRIBUTOR, ALICE),
    )

    /**
     * nextStartedService takes the queued start off the list, so each start is seen once, and it
     * gives null when nothing was started.
     */
    private fun startedService() = shadowOf(app).nextStartedService?.component?.className

    private fun eventually(condition: () -> Boolean) {
        // Polls up to 100 times, 100 ms apart, then asserts once more so that a miss fails with
        // the message.
        repeat(100) { if (condition()) return else Thread.sleep(100) }
        assertTrue("not reached in 10 s", condition())
    }

    @Test
    fun distributorIsTheAppWhileItsRegisterReceiverIsFound() {
        // The app offers itself as the distributor named "RUN" only while its register receiver is
        // enabled; after that component is disabled the list is empty.
        assertEquals(listOf(Distributor(app.packageName, "RUN")), app.unifiedPushDistributorProvider.getDistributors())
        app.packageManager.setComponentEnabledSetting(
            ComponentName(app, RunInternalDistributorReceiver::class.java),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            0,
        )
        assertEquals(emptyList<Distributor>(), app.unifiedPushDistributorProvider.getDistributors())
    }

    @Test
    fun registerStoresTokenSendsEndpointAndStartsServiceUnregisterRemovesIt() {
        // A register without a token stores nothing and starts nothing.
        receive(ACTION_REGISTER, null)
        assertTrue(store.allEntries().isEmpty())
        assertNull(startedService())

        receive(ACTION_REGISTER, "token1")
        val entry = store.allEntries().single()
        assertEquals(ALICE, entry.sessionId)
        val endpoint = shadowOf(app).broadcastIntents.single()
        assertEquals(ACTION_NEW_ENDPOINT, endpoint.action)
        assertEquals(app.packageName, endpoint.`package`)
        // The endpoint is push.service.example followed by the entry's topic and ?up=1, the form
        // of URL that the service test posts gateway messages to.
        assertEquals("https://push.service.example/${entry.topic}?up=1", endpoint.getStringExtra(EXTRA_ENDPOINT))
        assertEquals(RunPushService::class.java.name, startedService())

        // Registering the same token again keeps the one entry unchanged.
        receive(ACTION_REGISTER, "token1")
        assertEquals(listOf(entry), store.allEntries())

        receive(ACTION_UNREGISTER, "token1")
        assertTrue(store.allEntries().isEmpty())
        assertEquals(ACTION_UNREGISTERED, shadowOf(app).broadcastIntents.last().action)
    }

    @Test
    fun bootStartsTheServiceOnlyWithStoredEntries() {
        // No stored entries, so the service doesn't start; after one is saved, the
        // package-replaced broadcast starts it.
        RunPushBootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(startedService())
        store.save("token1", "uptopic", ALICE)
        RunPushBootReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertEquals(RunPushService::class.java.name, startedService())
    }

    @Test
    fun serviceTurnsGatewayMessageIntoNotificationAndBadPayloadIntoHandleInvalid() {
        val logged = mutableListOf<String>()
        // Collects log messages so the test can find what the service logged; the list is
        // synchronized because logging comes from the service's own threads.
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                synchronized(logged) { logged += message }
            }
        })
        val roomId = app.createDM(BOB)
        // Sends a text message through the homeserver API so that the push below can name a real
        // event; the payload carries no body, so the "Hola" in the notification can only come from
        // fetching that event.
        val eventId = matrixHttp(
            "https://homeserver.example/_matrix/client/v3/rooms/${encodePath(roomId.value)}/send/m.room.message/txn1",
            app.sessionStore.getSession(ALICE)!!.accessToken,
            "PUT",
            JSONObject().put("msgtype", "m.text").put("body", "Hola").toString().toByteArray(),
        ).getString("event_id")
        // Stored under "uptopic", the topic the gateway posts to below, before the service is
        // started.
        store.save("token1", "uptopic", ALICE)
        // Posts with no token, as a push gateway would; StandInServer queues the body for the
        // topic's stream.
        val gatewayPush = { body: String -> matrixHttp("https://push.service.example/uptopic?up=1", "", "POST", body.toByteArray()) }
        // The stream is read away from the test thread, so every outcome below is polled with
        // eventually.
        val service = Robolectric.buildService(RunPushService::class.java).create().startCommand(0, 1)
        try {
            gatewayPush("""{"notification":{"event_id":"$eventId","room_id":"${roomId.value}","counts":{"unread":1}}}""")
            val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
            eventually { notifications.allNotifications.any { it.extras.getString(Notification.EXTRA_TEXT) == "Hola" } }
            // The notification's title is the session's user id.
            assertEquals(ALICE, notifications.allNotifications.first { it.extras.getString(Notification.EXTRA_TEXT) == "Hola" }.extras.getString(Notification.EXTRA_TITLE))
            // A body that isn't JSON must produce no notification and be logged as invalid.
            gatewayPush("not a notification")
            eventually { synchronized(logged) { "Invalid push from RUN: not a notification" in logged } }
            service.destroy()
            // The stream, idle between keepalives, ends with the service.
            eventually { synchronized(logged) { logged.any { it.startsWith("RUN push stream failed") } } }
        } finally {
            // Removes the tree even when an assertion fails, so later tests don't log into this
            // list.
            Timber.uprootAll()
        }
    }
}
