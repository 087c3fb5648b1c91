// Stand-in for the servers that RUN talks to, which can't be had here: one in-memory HTTPS server on 127.0.0.1:443
// that answers as homeserver.example (Matrix client-server and media API), whatsapp-bridge.example (bridge API v3),
// push.service.example (the UnifiedPush endpoint a push gateway posts to) and relay.example (the line-JSON stream).
// Only the endpoints that RUN calls; the hosts file and trust store that point those names here come from the build.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object StandInServer {
    class User(val id: String, val displayName: String, val masterKey: String?)

    class Room(val id: String, creator: String) {
        val membership = mutableMapOf<String, String>()

        /** Power levels: the creator's is 100; changing state takes 50. */
        val powerLevels = mutableMapOf(creator to 100)
        val state = mutableMapOf<String, JSONObject>()
        val events = LinkedHashMap<String, JSONObject>()
    }

    private class PendingLogin(val userId: String, val qrData: String, val scanned: CountDownLatch = CountDownLatch(1))

    private class HttpError(val code: Int, val errcode: String) : Exception(errcode)

    private var server: HttpsServer? = null
    private var generation = 0
    private val users = LinkedHashMap<String, User>()
    private val tokens = mutableMapOf<String, String>()
    val rooms = LinkedHashMap<String, Room>()
    private val accountData = mutableMapOf<String, JSONObject>()
    private val pushRules = mutableMapOf<String, JSONObject>()
    private val transactions = mutableMapOf<String, String>()

    /** File names of the uploaded media, in upload order. */
    val uploads = mutableListOf<String>()
    private val bridgeLogins = mutableMapOf<String, MutableList<String>>()
    private val pendingLogins = ConcurrentHashMap<String, PendingLogin>()
    private val topics = ConcurrentHashMap<String, LinkedBlockingQueue<String>>()

    /** Starts the server once per JVM and empties it: only the users of the data file remain. */
    @Synchronized
    fun start() {
        if (server == null) {
            val password = "changeit".toCharArray()
            val keyStore = KeyStore.getInstance("PKCS12").apply { FileInputStream("target/standin.p12").use { load(it, password) } }
            val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }.keyManagers
            server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
                httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
                // Waits for a QR scan and relay streams hold their thread, so every exchange gets its own.
                executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
                createContext("/") { exchange ->
                    try {
                        handle(exchange)
                    } finally {
                        exchange.close()
                    }
                }
                start()
            }
        }
        generation++
        users.clear()
        File("stubs/standin-users.txt").readLines().filterNot { it.isBlank() || it.startsWith("#") }.forEach { line ->
            val (id, name, key) = line.split("|")
            users[id] = User(id, name, key.ifBlank { null })
        }
        listOf(tokens, rooms, accountData, pushRules, transactions, bridgeLogins, pendingLogins, topics).forEach { it.clear() }
        uploads.clear()
    }

    /** The QR data that the bridge shows [userId] right now, as a phone's camera would read it. */
    fun shownQrData(userId: String): String? = pendingLogins.values.firstOrNull { it.userId == userId }?.qrData

    private fun handle(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = exchange.requestBody.readBytes()
        val method = exchange.requestMethod
        try {
            val answer = when (host) {
                "homeserver.example" -> synchronized(this) { homeserver(method, path, query, body, exchange) }
                "whatsapp-bridge.example" -> bridge(path.drop(2), query, body, userOf(exchange))
                "push.service.example" -> {
                    topics.getOrPut(path.single()) { LinkedBlockingQueue() }.put(String(body))
                    JSONObject()
                }
                "relay.example" -> return relay(exchange, path.first())
                else -> throw HttpError(404, "M_NOT_FOUND")
            }
            respond(exchange, 200, answer.toString())
        } catch (error: HttpError) {
            respond(exchange, error.code, JSONObject().put("errcode", error.errcode).toString())
        }
    }

    private fun respond(exchange: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun userOf(exchange: HttpExchange): String? =
        synchronized(this) { tokens[exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")] }

    private fun json(body: ByteArray) = if (body.isEmpty()) JSONObject() else JSONObject(String(body))

    private fun homeserver(method: String, path: List<String>, query: Map<String, String>, body: ByteArray, exchange: HttpExchange): Any {
        if (path.take(3) == listOf("_matrix", "media", "v3") && path.getOrNull(3) == "upload") {
            userOf(exchange) ?: throw HttpError(401, "M_UNKNOWN_TOKEN")
            // Only the filename is recorded: the bytes are dropped and the returned mxc URI points
            // at nothing, unlike a homeserver's media repository, which stores the upload for
            // download.
            uploads += query["filename"].orEmpty()
            return JSONObject().put("content_uri", "mxc://homeserver.example/${UUID.randomUUID()}")
        }
        val route = path.drop(3)
        if (method == "POST" && route == listOf("login")) {
            val userId = json(body).optJSONObject("identifier")?.optString("user")
            // Any user in the data file logs in and no password is read, whereas m.login.password
            // on a homeserver checks the password.
            if (userId !in users) throw HttpError(403, "M_FORBIDDEN")
            val token = UUID.randomUUID().toString()
            tokens[token] = userId!!
            return JSONObject().put("user_id", userId).put("access_token", token)
        }
        val me = userOf(exchange) ?: throw HttpError(401, "M_UNKNOWN_TOKEN")
        val request = json(body)
        return when (route.first()) {
            "joined_rooms" -> JSONArray(rooms.values.filter { it.membership[me] == "join" }.map { it.id }).let { JSONObject().put("joined_rooms", it) }
            "user" -> {
                if (route[1] != me) throw HttpError(403, "M_FORBIDDEN")
                val key = "$me/${route[3]}"
                if (method == "PUT") JSONObject().also { accountData[key] = request } else accountData[key] ?: throw HttpError(404, "M_NOT_FOUND")
            }
            "createRoom" -> createRoom(me, request)
            "rooms" -> room(method, me, rooms[route[1]] ?: throw HttpError(404, "M_NOT_FOUND"), route.drop(2), request)
            "user_directory" -> {
                val term = request.getString("search_term").lowercase()
                val found = users.values.filter { it.id != me && (term in it.id.lowercase() || term in it.displayName.lowercase()) }
                JSONObject().put("results", JSONArray(found.map { JSONObject().put("user_id", it.id).put("display_name", it.displayName) }))
            }
            "profile" -> JSONObject().put("displayname", (users[route[1]] ?: throw HttpError(404, "M_NOT_FOUND")).displayName)
            "keys" -> {
                val masterKeys = JSONObject()
                request.getJSONObject("device_keys").keys().forEach { id ->
                    users[id]?.masterKey?.let { masterKeys.put(id, JSONObject().put("user_id", id).put("usage", JSONArray().put("master")).put("keys", JSONObject().put("ed25519:$it", it))) }
                }
                // Only master cross-signing keys are answered and device_keys is always empty,
                // whereas a homeserver's keys query also returns device keys and self-signing
                // keys.
                JSONObject().put("device_keys", JSONObject()).put("master_keys", masterKeys)
            }
            "pushrules" -> pushRule(method, me, route.drop(2), request)
            else -> throw HttpError(404, "M_UNRECOGNIZED")
        }
    }

    private fun createRoom(me: String, request: JSONObject): JSONObject {
        val room = Room("!${UUID.randomUUID().toString().take(8)}:homeserver.example", me)
        val invites = request.optJSONArray("invite") ?: JSONArray()
        for (index in 0 until invites.length()) {
            val invitee = invites.getString(index)
            // The bridge's users (@whatsapp_<digits>) exist as soon as they are invited.
            if (invitee !in users && !invitee.matches(Regex("@whatsapp_\\d+:homeserver\\.example"))) throw HttpError(404, "M_NOT_FOUND")
            room.membership[invitee] = "invite"
        }
        room.membership[me] = "join"
        val initialState = request.optJSONArray("initial_state") ?: JSONArray()
        for (index in 0 until initialState.length()) {
            val event = initialState.getJSONObject(index)
            room.state["${event.getString("type")}|${event.optString("state_key")}"] = event.getJSONObject("content")
        }
        rooms[room.id] = room
        return JSONObject().put("room_id", room.id)
    }

    private fun room(method: String, me: String, room: Room, route: List<String>, request: JSONObject): JSONObject {
        if (room.membership[me] != "join") throw HttpError(403, "M_FORBIDDEN")
        return when (route.first()) {
            "state" -> {
                val key = "${route[1]}|${route.getOrElse(2) { "" }}"
                if (method == "PUT") {
                    // Power levels live only in this map and never change, so only the creator can
                    // set state; a homeserver reads them from the room's m.room.power_levels state
                    // event, which this room doesn't keep.
                    if ((room.powerLevels[me] ?: 0) < 50) throw HttpError(403, "M_FORBIDDEN")
                    room.state[key] = request
                    JSONObject().put("event_id", "$${UUID.randomUUID()}")
                } else {
                    room.state[key] ?: throw HttpError(404, "M_NOT_FOUND")
                }
            }
            "leave" -> JSONObject().also { room.membership[me] = "leave" }
            "send" -> {
                // Transaction ids are remembered per user for the whole run, and a repeat returns
                // the first event id; the Matrix spec scopes them to one client session, not to
                // the user.
                val eventId = transactions.getOrPut("$me|${route[2]}") {
                    "$${UUID.randomUUID()}".also { room.events[it] = JSONObject().put("event_id", it).put("room_id", room.id).put("sender", me).put("type", route[1]).put("content", request) }
                }
                JSONObject().put("event_id", eventId)
            }
            "event" -> room.events[route[1]] ?: throw HttpError(404, "M_NOT_FOUND")
            else -> throw HttpError(404, "M_UNRECOGNIZED")
        }
    }

    /** The user's push rules as "kind/rule id" → rule; the default underride rules all notify. */
    private fun pushRule(method: String, me: String, route: List<String>, request: JSONObject): JSONObject {
        listOf(".m.rule.encrypted_room_one_to_one", ".m.rule.room_one_to_one", ".m.rule.encrypted", ".m.rule.message").forEach {
            pushRules.getOrPut("$me/underride/$it") { JSONObject().put("rule_id", it).put("actions", JSONArray().put("notify")) }
        }
        val key = "$me/${route[0]}/${route[1]}"
        val rule = pushRules[key]
        return when {
            method == "DELETE" -> JSONObject().also { pushRules.remove(key) ?: throw HttpError(404, "M_NOT_FOUND") }
            method == "PUT" && route.getOrNull(2) == "actions" -> JSONObject().also { (rule ?: throw HttpError(404, "M_NOT_FOUND")).put("actions", request.getJSONArray("actions")) }
            method == "PUT" -> JSONObject().also { pushRules[key] = request.put("rule_id", route[1]) }
            else -> rule ?: throw HttpError(404, "M_NOT_FOUND")
        }
    }

    private fun bridge(route: List<String>, query: Map<String, String>, body: ByteArray, me: String?): JSONObject {
        if (route.firstOrNull() == "standin" && route.getOrNull(1) == "scan") {
            // A phone scans the QR code: the login shown with that data completes.
            val login = pendingLogins.values.firstOrNull { it.qrData == String(body) } ?: throw HttpError(404, "M_NOT_FOUND")
            login.scanned.countDown()
            return JSONObject()
        }
        if (me == null || query["user_id"] != me) throw HttpError(403, "M_FORBIDDEN")
        return when (route.first()) {
            "whoami" -> synchronized(this) {
                JSONObject().put("logins", JSONArray(bridgeLogins[me].orEmpty().map { JSONObject().put("id", it) }))
            }
            "login" -> if (route[1] == "start") {
                val loginId = UUID.randomUUID().toString()
                val qrData = "2@${UUID.randomUUID()}"
                pendingLogins[loginId] = PendingLogin(me, qrData)
                JSONObject().put("login_id", loginId).put("step_id", "fi.mau.whatsapp.login.qr").put("type", "display_and_wait")
                    .put("display_and_wait", JSONObject().put("type", "qr").put("data", qrData))
            } else {
                val login = pendingLogins[route[2]]?.takeIf { it.userId == me } ?: throw HttpError(404, "M_NOT_FOUND")
                if (!login.scanned.await(120, TimeUnit.SECONDS)) {
                    JSONObject().put("type", "display_and_wait")
                } else {
                    pendingLogins.remove(route[2])
                    synchronized(this) { bridgeLogins.getOrPut(me) { mutableListOf() } += route[2] }
                    JSONObject().put("type", "complete")
                }
            }
            "logout" -> synchronized(this) {
                if (bridgeLogins[me]?.remove(route[1]) != true) throw HttpError(404, "M_NOT_FOUND")
                JSONObject()
            }
            else -> throw HttpError(404, "M_UNRECOGNIZED")
        }
    }

    /** The topic's line-JSON stream: "open", then a "message" event for each body posted to its endpoint. */
    private fun relay(exchange: HttpExchange, topic: String) {
        val started = generation
        val queue = topics.getOrPut(topic) { LinkedBlockingQueue() }
        exchange.sendResponseHeaders(200, 0)
        val out = exchange.responseBody
        fun send(event: JSONObject) {
            out.write((event.put("topic", topic).toString() + "\n").toByteArray())
            out.flush()
        }
        send(JSONObject().put("event", "open"))
        // Ends when the client goes away (a keepalive fails) or the server is emptied for another run.
        while (started == generation) {
            val message = queue.poll(2, TimeUnit.SECONDS)
            send(if (message != null) JSONObject().put("event", "message").put("message", message) else JSONObject().put("event", "keepalive"))
        }
    }
}
