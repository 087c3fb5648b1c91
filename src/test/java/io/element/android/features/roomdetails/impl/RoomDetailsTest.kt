/*
 * Drives the room-details screen end to end. Each test takes the app from signedIn() and a DM from
 * app.createDM(BOB), seeds state with direct client-server calls, opens the DM from the start-chat
 * screen, clicks through the UI, then checks both the visible text and what the server stored. The
 * api helper uses Alice's stored access token and bypasses the app's client. StandInServer is also
 * used directly to change power levels and to read membership.
 */
package io.element.android.features.roomdetails.impl

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import io.element.android.libraries.matrix.api.core.RoomId
import io.element.android.libraries.matrix.impl.HttpException
import io.element.android.libraries.matrix.impl.encodePath
import io.element.android.libraries.matrix.impl.matrixHttp
import io.element.android.x.ALICE
import io.element.android.x.BOB
import io.element.android.x.MainActivity
import io.element.android.x.RunApplication
import io.element.android.x.click
import io.element.android.x.createDM
import io.element.android.x.signedIn
import io.element.android.x.waitFor
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class RoomDetailsTest {
    /**
     * An empty rule, because each test launches the activity itself through ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * JUnit builds a new instance for each test, so every test gets its own app setup and its own
     * DM.
     */
    private val app: RunApplication = signedIn()
    private val roomId: RoomId = app.createDM(BOB)

    /**
     * Throws HttpException on a non-2xx answer, which one test relies on to prove that a rule was
     * deleted.
     */
    private fun api(path: String, method: String = "GET", body: JSONObject? = null) =
        matrixHttp("https://homeserver.example/_matrix/client/v3$path", app.sessionStore.getSession(ALICE)!!.accessToken, method, body?.toString()?.toByteArray())

    private val roomPath get() = "/rooms/${encodePath(roomId.value)}"

    /** Opens the DM with Bob from the start-chat screen's recent DMs. */
    private fun openDetails(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        compose.click("Bob")
        // The block runs only after the details screen shows the message-lifetime row.
        compose.waitFor("Mensajes temporales")
        block()
    }

    @Test
    fun showsAliasAndStoredLifetimeThenSavesANewOneAndClosesTheDialog() {
        // Seeded before launch so that the details screen reads it on opening; 86,400,000 ms is 24
        // × 60 × 60 × 1000, shown as one day.
        api("$roomPath/state/m.room.retention/", "PUT", JSONObject().put("max_lifetime", 86_400_000L))
        api("$roomPath/state/m.room.canonical_alias/", "PUT", JSONObject().put("alias", "#bob:homeserver.example"))
        openDetails {
            compose.waitFor("#bob:homeserver.example")
            compose.waitFor("Mensajes temporales: 1 día")
            compose.click("Cambiar mensajes temporales")
            compose.click("1 semana")
            compose.waitFor("Mensajes temporales: 1 semana")
            // No node reads "Desactivados" any more, which shows the option list has closed.
            compose.onAllNodesWithText("Desactivados").assertCountEquals(0)
            // One week is 7 × 86,400,000 = 604,800,000 ms, stored as max_lifetime.
            assertEquals(604_800_000L, api("$roomPath/state/m.room.retention/").getLong("max_lifetime"))
        }
    }

    @Test
    fun refusedChangeShowsPermissionTextAndKeepsTheDialogOtherFailuresTheGenericText() {
        openDetails {
            // Lowered after the screen is open, so only the change request is refused.
            StandInServer.rooms.getValue(roomId.value).powerLevels[ALICE] = 0
            compose.click("Cambiar mensajes temporales")
            compose.click("1 semana")
            compose.waitFor("No tienes permiso para cambiar los mensajes temporales de esta conversación.")
            // One node with that text remains, so the option list stays open after the refusal.
            compose.onAllNodesWithText("Desactivados").assertCountEquals(1)
            // The session's access token is no longer known: 401.
            StandInServer.start()
            compose.click("1 día")
            // Any failure other than a refusal shows the generic text instead of the permission
            // text.
            compose.waitFor("No se pudo cambiar la duración de los mensajes.")
            // The shown lifetime stays unchanged after the failed save.
            compose.waitFor("Mensajes temporales: Desactivados")
        }
    }

    @Test
    fun unmuteRemovesTheMuteRuleAndAddsANotifyingRuleWhereTheDefaultDoesNotThenLeaveCloses() {
        // An override rule with no actions seeds the muted state that unmuting must delete.
        api("/pushrules/global/override/${encodePath(roomId.value)}", "PUT", JSONObject().put("actions", JSONArray()))
        // Makes the encrypted one-to-one default stop notifying, so unmuting must also add a room
        // rule.
        api("/pushrules/global/underride/.m.rule.encrypted_room_one_to_one/actions", "PUT", JSONObject().put("actions", JSONArray().put("dont_notify")))
        openDetails {
            compose.click("Activar notificaciones")
            compose.waitFor("Notificaciones activadas")
            // The override rule is now gone, so reading it gets a non-2xx answer.
            assertThrows(HttpException::class.java) { api("/pushrules/global/override/${encodePath(roomId.value)}") }
            assertEquals("notify", api("/pushrules/global/room/${encodePath(roomId.value)}").getJSONArray("actions").get(0))
            compose.click("Salir de la conversación")
            // The start-chat screen's text shows that leaving also closed the details.
            compose.waitFor("Crear grupo")
            // The server records Alice's membership in the room as leave.
            assertEquals("leave", StandInServer.rooms.getValue(roomId.value).membership[ALICE])
        }
    }
}
