/*
 * Carries out single blocking Matrix HTTP calls with bearer-token authorisation, parses the answer
 * as JSON, and turns non-2xx answers into HttpException. nullIfNotFound lets callers treat 404 as
 * absence.
 */
package io.element.android.libraries.matrix.impl

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Holds the HTTP status code so that callers can tell a 404 from other failures.
 */
class HttpException(val code: Int) : IllegalStateException("Matrix API HTTP $code")

/** The block's answer, or null where the server has none (404); any other refusal still throws. */
inline fun <T> nullIfNotFound(block: () -> T): T? = try {
    /**
     * Being inline lets the block call suspend functions such as api when it is used inside a
     * suspend function.
     */
    block()
} catch (e: HttpException) {
    // Only 404 becomes null; 401, 403 and all other codes are rethrown unchanged.
    if (e.code != 404) throw e
    null
}

/** A path segment, percent-encoded. */
fun encodePath(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

/**
 * One blocking call of a Matrix API; a non-2xx answer throws [HttpException], whose message carries the HTTP code.
 */
fun matrixHttp(
    url: String,
    accessToken: String,
    method: String = "GET",
    body: ByteArray? = null,
    contentType: String = "application/json",
): JSONObject {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = method
        // Connects in at most 15 seconds and waits at most 35 seconds for data.
        connection.connectTimeout = 15_000
        connection.readTimeout = 35_000
        connection.setRequestProperty("Authorization", "Bearer $accessToken")
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", contentType)
            // doOutput must be set before the output stream is opened; use closes the stream once
            // the body is written.
            connection.outputStream.use { it.write(body) }
        }
        val code = connection.responseCode
        // Error codes come with errorStream, which may be null, hence the safe calls and orEmpty.
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        // The body is read before this check, so the throw happens after the connection has
        // completed.
        if (code !in 200..299) throw HttpException(code)
        // A 2xx answer with an empty or blank body, such as a DELETE, gives an empty JSONObject.
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    } finally {
        // Runs on every path, including the throw.
        connection.disconnect()
    }
}
