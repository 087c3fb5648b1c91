/*
 * Drives MainActivity's start-chat screen under Robolectric against StandInServer, checking both
 * what the Compose UI shows and what the server ends up holding. setUp calls signedIn before every
 * test, which empties the server and stores ALICE's session, so rooms, bridge logins and contacts
 * on the server never carry over between tests. Each test runs inside launch, and pick covers the
 * search, the tap and the platform dialog that come before a DM opens. The tests take the
 * "Mensajes temporales" text as the sign that a chat has opened, and only then read the server's
 * rooms.
 */
package io.element.android.features.startchat.impl.root

import android.app.AlertDialog
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import io.element.android.x.ALICE
import io.element.android.x.BOB
import io.element.android.x.MainActivity
import io.element.android.x.RunApplication
import io.element.android.x.click
import io.element.android.x.close
import io.element.android.x.createDM
import io.element.android.x.signedIn
import io.element.android.x.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class StartChatTest {
    /**
     * Empty rule: ActivityScenario in launch starts the activity, and the rule only finds, waits
     * on and clicks its Compose nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: RunApplication

    @Before
    fun setUp() {
        app = signedIn()
    }

    /**
     * use closes the scenario when the block returns or throws, so no activity outlives its test.
     */
    private fun launch(block: (ActivityScenario<MainActivity>) -> Unit) = ActivityScenario.launch(MainActivity::class.java).use(block)

    /**
     * One set of user ids per room, in creation order because rooms is a LinkedHashMap; invited
     * users count too, since the server records invites in the same membership map.
     */
    private fun members() = StandInServer.rooms.values.map { it.membership.keys }

    /** Searches [query], picks [name] and answers the history warning. */
    private fun pick(query: String, name: String, accept: Boolean = true) {
        // An empty query leaves the search field's current text in place, so a second pick can
        // reuse the earlier search.
        if (query.isNotEmpty()) compose.onNode(hasSetTextAction()).performTextInput(query)
        compose.click(name)
        // The warning is an android.app.AlertDialog outside Compose, so it is found and clicked
        // through ShadowAlertDialog; waitUntil fails the test after 10 s if none shows.
        compose.waitUntil(10_000) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(if (accept) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
    }

    @Test
    fun showsActionsAndRecentDmsWithoutBridgeBotsOpensOneAndCloses() {
        app.createDM(BOB)
        // A DM with a bridge bot, made before launch, so the zero-count check below shows that
        // such DMs stay out of the recent list.
        app.createDM("@whatsappbot:homeserver.example")
        launch { scenario ->
            listOf("Crear grupo", "Vincular WhatsApp", "Nuevo número de WhatsApp", "Contactos de WhatsApp", "Bob").forEach(compose::waitFor)
            compose.onAllNodesWithText("WhatsApp bridge bot").assertCountEquals(0)
            compose.click("Bob")
            compose.waitFor("Mensajes temporales")
            // The first close goes from the chat back to the start-chat screen; the second, on
            // that screen, must finish the activity.
            compose.close()
            compose.waitFor("Crear grupo")
            lateinit var activity: MainActivity
            // onActivity runs on the main thread and hands the activity out, so the wait below can
            // poll isFinishing.
            scenario.onActivity { activity = it }
            compose.close()
            compose.waitUntil(10_000) { activity.isFinishing }
        }
    }

    @Test
    fun pickedUserIsWarnedConfirmedCreatedAndOpenedThenTheExistingDmOpens() {
        launch {
            // Declining the warning must lead nowhere: no invitation button appears, and the later
            // single-room check shows that no room was made here.
            pick("car", "Carol", accept = false)
            compose.waitForIdle()
            compose.onAllNodesWithText("Enviar invitación").assertCountEquals(0)
            pick("", "Carol")
            // Carol has published no cross-signing key.
            compose.waitFor("No se pudo verificar la identidad")
            // Only this tap creates the room, and the invited user already counts in members.
            compose.click("Enviar invitación")
            compose.waitFor("Mensajes temporales")
            assertEquals(listOf(setOf("@carol:homeserver.example", ALICE)), members())
            compose.close()
            // Picking the same user again opens the existing DM instead of creating another, so
            // the server still holds one room.
            pick("car", "Carol")
            compose.waitFor("Mensajes temporales")
            assertEquals(1, StandInServer.rooms.size)
        }
    }

    @Test
    fun failuresShowTheirErrors() {
        launch {
            // The search must have listed the user before the server is emptied, because the
            // result row is still tapped afterwards.
            compose.onNode(hasSetTextAction()).performTextInput("bo")
            compose.waitFor("Bob")
            // The session's access token is no longer known: every call is refused.
            StandInServer.start()
            compose.click("Bob")
            compose.waitUntil(10_000) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            // Accepting sends the create request with the refused token, which must bring up the
            // start-chat error with a retry action.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            compose.waitFor("No se pudo iniciar el chat. Inténtalo nuevamente.")
            compose.waitFor("Reintentar")
            compose.click("Cancelar")
            // Clearing the search brings the action rows back, and the link action then fails with
            // its own error under the same refused session.
            compose.onNode(hasSetTextAction()).performTextClearance()
            compose.click("Vincular WhatsApp")
            compose.waitFor("No se pudo vincular WhatsApp. Inténtalo nuevamente.")
        }
    }

    @Test
    fun numberOpensWhatsAppDmAndSavesItsContactButSevenDigitsSendNothing() {
        launch {
            compose.click("Nuevo número de WhatsApp")
            // Seven digits: "Abrir chat" must create no room.
            compose.onNode(hasSetTextAction() and hasText("Número")).performTextInput("123-4567")
            compose.click("Abrir chat")
            compose.waitForIdle()
            assertTrue(StandInServer.rooms.isEmpty())
            // Appended, the field holds 123456789, nine digits, which opens the DM with
            // @whatsapp_123456789; the optional name is saved trimmed.
            compose.onNode(hasSetTextAction() and hasText("Número")).performTextInput("89")
            compose.onNode(hasSetTextAction() and hasText("Nombre opcional")).performTextInput(" Ana ")
            compose.click("Abrir chat")
            compose.waitFor("Mensajes temporales")
            assertEquals(listOf(setOf("@whatsapp_123456789:homeserver.example", ALICE)), members())
            assertEquals(listOf(WhatsAppContact("Ana", "123456789")), WhatsAppContactStore(app).load())
        }
    }

    @Test
    fun savedContactOpensItsChatAndIsDeleted() {
        // Saved as 525512345678, since ten digits get 52 in front, and listed as "+525512345678",
        // the text tapped below.
        WhatsAppContactStore(app).saveContact("Ana", "55 1234 5678")
        launch {
            compose.click("Contactos de WhatsApp")
            compose.click("+525512345678")
            compose.waitFor("Mensajes temporales")
            assertEquals(listOf(setOf("@whatsapp_525512345678:homeserver.example", ALICE)), members())
            compose.close()
            compose.click("Contactos de WhatsApp")
            compose.click("Borrar")
            compose.waitFor("Todavía no tienes contactos guardados en RUN.")
            assertTrue(WhatsAppContactStore(app).load().isEmpty())
        }
    }

    @Test
    fun linkShowsQrUntilThePhoneScansItThenStaysLinkedAndUnlinks() {
        launch { scenario ->
            compose.click("Vincular WhatsApp")
            compose.waitFor("escanea este código")
            // Read before unlinking, so its access token can still ask the bridge afterwards
            // whether a login remains.
            val session = app.sessionStore.getSession(ALICE)!!
            // Plays the phone: posts the QR data the bridge is showing, which completes the login
            // step the app waits on.
            standInPhoneScans(StandInServer.shownQrData(ALICE)!!)
            compose.waitFor("WhatsApp está vinculado a RUN.")
            // After the activity is recreated, the link screen must still show the linked state
            // without starting a new QR login, which shownQrData being null confirms.
            scenario.recreate()
            compose.click("Vincular WhatsApp")
            compose.waitFor("WhatsApp está vinculado a RUN.")
            assertNull(StandInServer.shownQrData(ALICE))
            compose.click("Desvincular")
            compose.waitFor("Listo. WhatsApp fue desvinculado de RUN.")
            // runWhatsAppWhoAmI is expected to answer false once the bridge lists no login for the
            // session.
            assertFalse(runWhatsAppWhoAmI(session.accessToken, ALICE))
        }
    }

    private fun standInPhoneScans(qrData: String) {
        // The token is empty because StandInServer handles the standin/scan route before it checks
        // any user, matching the body against the QR data of pending logins.
        io.element.android.libraries.matrix.impl.matrixHttp("https://whatsapp-bridge.example/whatsapp-api/v3/standin/scan", "", "POST", qrData.toByteArray(), "text/plain")
    }
}
