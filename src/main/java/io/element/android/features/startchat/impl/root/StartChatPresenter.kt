package io.element.android.features.startchat.impl.root

import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONObject

// RUN WhatsApp – minimale Bridge-REST-Hilfen (GET/POST); nicht-2xx → IllegalStateException mit HTTP-Code.
private fun runWhatsAppConnection(
    url: String,
    accessToken: String,
    method: String = "GET",
    readTimeoutMs: Int = 35_000,
): String {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = method
        connection.connectTimeout = 15_000
        connection.readTimeout = readTimeoutMs
        connection.setRequestProperty("Authorization", "Bearer $accessToken")
        connection.setRequestProperty("Accept", "application/json")
        // POST is sent with an explicitly empty body: fixed length 0, then the stream is opened
        // and closed.
        if (method == "POST") {
            connection.doOutput = true
            connection.setFixedLengthStreamingMode(0)
            connection.outputStream.use { }
        }
        val code = connection.responseCode
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader()?.use(BufferedReader::readText).orEmpty()
        // The error body is read but dropped; the exception carries only the status code.
        if (code !in 200..299) error("WhatsApp API HTTP $code")
        return text
    } finally {
        connection.disconnect()
    }
}

/**
 * Form encoding, so a space becomes "+".
 */
private fun runWhatsAppEncode(value: String): String =
    URLEncoder.encode(value, StandardCharsets.UTF_8.toString())

internal fun runWhatsAppWhoAmI(accessToken: String, userId: String): Boolean {
    val body = runWhatsAppConnection(
        url = "https://whatsapp-bridge.example/whatsapp-api/v3/whoami?user_id=${runWhatsAppEncode(userId)}",
        accessToken = accessToken,
    )
    val logins = JSONObject(body).optJSONArray("logins")
    // A missing or empty "logins" array means not linked.
    return logins != null && logins.length() > 0
}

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
    // Any other response type, or a missing one, counts as not linked.
    return JSONObject(body).optString("type") == "complete"
}

private fun runWhatsAppCurrentLoginId(accessToken: String, userId: String): String? {
    val body = runWhatsAppConnection(
        "https://whatsapp-bridge.example/whatsapp-api/v3/whoami?user_id=${runWhatsAppEncode(userId)}",
        accessToken,
    )
    val logins = JSONObject(body).optJSONArray("logins") ?: return null
    if (logins.length() == 0) return null
    // Only the first login is used; a blank or missing id is treated as no login.
    return logins.getJSONObject(0).optString("id").takeIf { it.isNotBlank() }
}

internal fun runWhatsAppLogout(accessToken: String, userId: String) {
    // Without a current login, no logout request is made.
    val loginId = runWhatsAppCurrentLoginId(accessToken, userId) ?: return
    runWhatsAppConnection(
        "https://whatsapp-bridge.example/whatsapp-api/v3/logout/${runWhatsAppEncode(loginId)}" +
            "?user_id=${runWhatsAppEncode(userId)}",
        accessToken,
        "POST",
    )
}
