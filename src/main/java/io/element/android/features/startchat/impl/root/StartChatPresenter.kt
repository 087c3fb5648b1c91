/*
 * Runs the start-chat screen by combining a single-selection user list, direct-message creation
 * and a WhatsApp bridge linking flow built on blocking HTTP calls. Top-level helpers wrap the
 * bridge REST API: runWhatsAppConnection performs each request with the session's bearer token,
 * and the whoami, QR start, QR wait and logout helpers parse its JSON. The presenter keeps its
 * state in remembered Compose states. Each event either updates those states directly or launches
 * a coroutine that runs bridge calls on the IO dispatcher and writes the results back. A link
 * attempt checks whoami first, then starts a QR login, publishes the QR data and long-polls until
 * the step reports completion.
 */
package io.element.android.features.startchat.impl.root

import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONObject

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

import dev.zacsweers.metro.Inject

import io.element.android.features.startchat.api.StartDMAction
import io.element.android.features.startchat.impl.userlist.SelectionMode
import io.element.android.features.startchat.impl.userlist.UserListDataStore
import io.element.android.features.startchat.impl.userlist.UserListPresenter
import io.element.android.features.startchat.impl.userlist.UserListPresenterArgs
import io.element.android.libraries.architecture.AsyncAction
import io.element.android.libraries.architecture.Presenter
import io.element.android.libraries.core.meta.BuildMeta
import io.element.android.libraries.matrix.api.MatrixClient
import io.element.android.libraries.matrix.api.core.RoomId
import io.element.android.libraries.matrix.api.core.UserId
import io.element.android.libraries.matrix.api.room.StartDMResult
import io.element.android.libraries.matrix.api.room.startDM
import io.element.android.libraries.sessionstorage.api.SessionStore
import io.element.android.libraries.usersearch.api.UserRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// RUN WhatsApp – minimale Bridge-REST-Hilfen (GET/POST); nicht-2xx → IllegalStateException mit HTTP-Code.
private fun runWhatsAppConnection(
    url: String,
    accessToken: String,
    method: String = "GET",
    readTimeoutMs: Int = 35_000,
): String {
    // The connection is disconnected in the finally block whether the request returns or throws.
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = method
        // Connecting may take up to 15 seconds. The read timeout comes from the caller: 35 seconds
        // by default, and 1,800,000 ms (30 minutes) for the QR wait.
        connection.connectTimeout = 15_000
        connection.readTimeout = readTimeoutMs
        connection.setRequestProperty("Authorization", "Bearer $accessToken")
        connection.setRequestProperty("Accept", "application/json")
        // POST requests here carry no body. Fixed-length streaming of 0 bytes sends a zero
        // Content-Length, and opening and closing the output stream finishes the empty request
        // before the response is read.
        if (method == "POST") {
            connection.doOutput = true
            connection.setFixedLengthStreamingMode(0)
            connection.outputStream.use { }
        }
        // Reading responseCode sends the request. For error statuses the body comes from
        // errorStream, which may be null, so the text falls back to an empty string.
        val code = connection.responseCode
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader()?.use(BufferedReader::readText).orEmpty()
        // For example, a 401 response throws with a message ending in HTTP 401, and the error body
        // read above is dropped, so callers see only the code.
        if (code !in 200..299) error("WhatsApp API HTTP $code")
        return text
    } finally {
        connection.disconnect()
    }
}

private fun runWhatsAppEncode(value: String): String =
    URLEncoder.encode(value, StandardCharsets.UTF_8.toString())

/**
 * Returns true when the whoami response holds a non-empty logins array. A missing array counts as
 * not linked, while malformed JSON or an HTTP error propagates as an exception.
 */
internal fun runWhatsAppWhoAmI(accessToken: String, userId: String): Boolean {
    val body = runWhatsAppConnection(
        url = "https://whatsapp-bridge.example/whatsapp-api/v3/whoami?user_id=${runWhatsAppEncode(userId)}",
        accessToken = accessToken,
    )
    val logins = JSONObject(body).optJSONArray("logins")
    return logins != null && logins.length() > 0
}

/**
 * Starts a QR login with a bodyless POST. login_id, step_id and display_and_wait.data are all
 * required, and getString or getJSONObject throws JSONException if any of them is absent.
 */
internal fun runWhatsAppQrStart(accessToken: String, userId: String): RunWhatsAppQrLogin {
    val body = runWhatsAppConnection(
        url = "https://whatsapp-bridge.example/whatsapp-api/v3/login/start/qr?user_id=${runWhatsAppEncode(userId)}",
        accessToken = accessToken,
        method = "POST",
    )
    val json = JSONObject(body)
    return RunWhatsAppQrLogin(
        loginId = json.getString("login_id"),
        stepId = json.getString("step_id"),
        qrData = json.getJSONObject("display_and_wait").getString("data"),
    )
}

/**
 * Long-polls the display_and_wait step with a 30-minute read timeout. It returns true only when
 * the response type is "complete"; a missing type reads as an empty string and gives false.
 */
internal fun runWhatsAppQrWait(
    accessToken: String,
    userId: String,
    loginId: String,
    stepId: String,
): Boolean {
    val body = runWhatsAppConnection(
        url = "https://whatsapp-bridge.example/whatsapp-api/v3/login/step/" +
            runWhatsAppEncode(loginId) + "/" + runWhatsAppEncode(stepId) +
            "/display_and_wait?user_id=${runWhatsAppEncode(userId)}",
        accessToken = accessToken,
        method = "POST",
        readTimeoutMs = 1_800_000,
    )
    return JSONObject(body).optString("type") == "complete"
}

/**
 * Reads the id of the first entry in logins. A missing array, an empty array or a blank id all
 * yield null.
 */
private fun runWhatsAppCurrentLoginId(accessToken: String, userId: String): String? {
    val body = runWhatsAppConnection(
        "https://whatsapp-bridge.example/whatsapp-api/v3/whoami?user_id=${runWhatsAppEncode(userId)}",
        accessToken,
    )
    val logins = JSONObject(body).optJSONArray("logins") ?: return null
    if (logins.length() == 0) return null
    return logins.getJSONObject(0).optString("id").takeIf { it.isNotBlank() }
}

/**
 * Logs out only the first login that whoami reports. When there is none, it returns without
 * sending a logout request, so unlinking an account with no login raises no error.
 */
internal fun runWhatsAppLogout(accessToken: String, userId: String) {
    val loginId = runWhatsAppCurrentLoginId(accessToken, userId) ?: return
    runWhatsAppConnection(
        "https://whatsapp-bridge.example/whatsapp-api/v3/logout/${runWhatsAppEncode(loginId)}" +
            "?user_id=${runWhatsAppEncode(userId)}",
        accessToken,
        "POST",
    )
}

/**
 * The user-list dependencies are used only to build the inner UserListPresenter; the others serve
 * DM creation, the application name and session lookup.
 */
@Inject
class StartChatPresenter(
    presenterFactory: UserListPresenter.Factory,
    userRepository: UserRepository,
    userListDataStore: UserListDataStore,
    private val startDMAction: StartDMAction,
    private val buildMeta: BuildMeta,
    private val matrixClient: MatrixClient,
    private val sessionStore: SessionStore,
) : Presenter<StartChatState> {
    /**
     * Created once per presenter instance with single selection and presented again on every
     * composition.
     */
    private val presenter: UserListPresenter = presenterFactory.create(UserListPresenterArgs(selectionMode = SelectionMode.Single), userRepository, userListDataStore)

    @Composable
    override fun present(): StartChatState {
        val userListState = presenter.present()
        val coroutineScope = rememberCoroutineScope()
        // These remembered states survive recomposition. Writes from event coroutines cause a new
        // composition, which returns an updated StartChatState.
        val startDmActionState = remember { mutableStateOf<AsyncAction<RoomId>>(AsyncAction.Uninitialized) }
        val whatsappQrData = remember { mutableStateOf<String?>(null) }
        val whatsappLinking = remember { mutableStateOf(false) }
        val whatsappLinked = remember { mutableStateOf(false) }
        val whatsappUnlinked = remember { mutableStateOf(false) }
        val whatsappLinkError = remember { mutableStateOf<String?>(null) }

        // Captured as eventSink. Long-running events launch on the composition's coroutine scope
        // rather than blocking the caller.
        fun handleEvent(event: StartChatEvent) {
            when (event) {
                is StartChatEvent.StartDM -> coroutineScope.launch { startDm(event, startDmActionState) }
                is StartChatEvent.StartWhatsAppDM -> coroutineScope.launch {
                    val normalizedNumber = normalizeWhatsAppNumber(event.number)
                    // The normalized number must have at least 8 characters. A 7-character result
                    // fails at once without a Loading state, while an 11-character result
                    // proceeds.
                    if (normalizedNumber.length < 8) {
                        startDmActionState.value = AsyncAction.Failure(IllegalArgumentException("Número de WhatsApp inválido"))
                        return@launch
                    }
                    startDmActionState.value = AsyncAction.Loading
                    // The target user id embeds the normalized number between a fixed prefix and
                    // the server part.
                    val userId = UserId("@whatsapp_$normalizedNumber:homeserver.example")
                    // Each StartDMResult case maps to an AsyncAction, and DmDoesNotExist becomes a
                    // Failure with a fixed message.
                    when (val result = matrixClient.startDM(userId, true, true)) {
                        is StartDMResult.Success -> startDmActionState.value = AsyncAction.Success(result.roomId)
                        is StartDMResult.Failure -> startDmActionState.value = AsyncAction.Failure(result.throwable)
                        StartDMResult.DmDoesNotExist -> startDmActionState.value =
                            AsyncAction.Failure(IllegalStateException("No se pudo abrir la conversación de WhatsApp"))
                    }
                }
                StartChatEvent.LinkWhatsApp -> coroutineScope.launch {
                    // Every WhatsApp value is reset before the attempt, so an earlier link, unlink
                    // or error is not shown alongside the new one.
                    whatsappQrData.value = null
                    whatsappLinkError.value = null
                    whatsappLinked.value = false
                    whatsappUnlinked.value = false
                    whatsappLinking.value = true
                    try {
                        // The bridge is called with the session's Matrix access token and receives
                        // the session id as user_id. A missing session throws and is handled by
                        // the catch below.
                        val session = sessionStore.getSession(matrixClient.sessionId.value)
                            ?: error("No se encontró la sesión")
                        val accessToken = session.accessToken
                        val userId = matrixClient.sessionId.value
                        // Bridge calls are blocking, so they run on the IO dispatcher
                        val alreadyLinked = withContext(Dispatchers.IO) {
                            runWhatsAppWhoAmI(accessToken, userId)
                        }
                        // An existing login ends the flow without creating a QR login.
                        if (alreadyLinked) {
                            whatsappLinked.value = true
                            whatsappLinking.value = false
                            return@launch
                        }

                        val login = withContext(Dispatchers.IO) {
                            runWhatsAppQrStart(accessToken, userId)
                        }
                        whatsappQrData.value = login.qrData
                        // Linking becomes false once QR data exists, so the UI can show the code
                        // while this coroutine keeps waiting.
                        whatsappLinking.value = false

                        // Waits until the QR code has been scanned
                        val completed = withContext(Dispatchers.IO) {
                            runWhatsAppQrWait(accessToken, userId, login.loginId, login.stepId)
                        }
                        // Only a completed step clears the QR data and marks the account linked.
                        if (completed) {
                            whatsappQrData.value = null
                            whatsappLinked.value = true
                        }
                    } catch (throwable: Throwable) {
                        // Any exception from session lookup, HTTP, JSON parsing or the wait ends
                        // here and is shown as a fixed error message.
                        whatsappLinking.value = false
                        whatsappLinkError.value = "No se pudo vincular WhatsApp. Inténtalo nuevamente."
                    }
                }
                StartChatEvent.UnlinkWhatsApp -> coroutineScope.launch {
                    // Only the previous error is cleared here. The QR and link values stay as they
                    // are until logout returns.
                    whatsappLinkError.value = null
                    whatsappLinking.value = true
                    try {
                        val session = sessionStore.getSession(matrixClient.sessionId.value)
                            ?: error("No se encontró la sesión")
                        val accessToken = session.accessToken
                        val userId = matrixClient.sessionId.value
                        withContext(Dispatchers.IO) {
                            runWhatsAppLogout(accessToken, userId)
                        }
                        // After logout, the QR data and linked flag are cleared and unlinked is
                        // set so the UI can confirm the result.
                        whatsappQrData.value = null
                        whatsappLinked.value = false
                        whatsappUnlinked.value = true
                        whatsappLinking.value = false
                    } catch (throwable: Throwable) {
                        // The linked flag is left untouched here, so after a failed unlink the
                        // account still shows as linked.
                        whatsappLinking.value = false
                        whatsappLinkError.value = "No se pudo desvincular WhatsApp. Inténtalo nuevamente."
                    }
                }
                // Handled synchronously: all five WhatsApp values return to their initial state
                // without launching a coroutine.
                StartChatEvent.DismissWhatsAppLink -> {
                    whatsappQrData.value = null
                    whatsappLinking.value = false
                    whatsappLinked.value = false
                    whatsappUnlinked.value = false
                    whatsappLinkError.value = null
                }
                // Returns the DM action to Uninitialized, clearing any Loading, Success or Failure
                // being shown.
                StartChatEvent.CancelStartDM -> startDmActionState.value = AsyncAction.Uninitialized
            }
        }

        // The state values are read here, so each composition emits a fresh snapshot, and
        // eventSink points to this composition's handleEvent.
        return StartChatState(
            applicationName = buildMeta.applicationName,
            userListState = userListState,
            startDmAction = startDmActionState.value,
            whatsappQrData = whatsappQrData.value,
            whatsappLinking = whatsappLinking.value,
            whatsappLinked = whatsappLinked.value,
            whatsappUnlinked = whatsappUnlinked.value,
            whatsappLinkError = whatsappLinkError.value,
            eventSink = ::handleEvent,
        )
    }

    /**
     * Delegates to StartDMAction, which receives the mutable state and writes the DM progress into
     * it directly.
     */
    private suspend fun startDm(event: StartChatEvent.StartDM, startDmActionState: MutableState<AsyncAction<RoomId>>) {
        startDMAction.execute(
            matrixUser = event.matrixUser,
            createIfDmDoesNotExist = event.createIfDmDoesNotExist,
            actionState = startDmActionState,
        )
    }
}
