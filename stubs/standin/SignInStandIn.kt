// Stand-in for signing in, which this app doesn't hold: logs a user that the stand-in homeserver knows in, and
// stores the session (user id, access token, homeserver URL) as a login would.
package standin

import android.content.Context
import io.element.android.libraries.matrix.impl.matrixHttp
import io.element.android.libraries.sessionstorage.api.SessionData
import io.element.android.x.RunApplication
import org.json.JSONObject

object SignInStandIn {
    const val HOMESERVER_URL = "https://homeserver.example"

    fun signIn(context: Context, userId: String): SessionData {
        // No password is sent; StandInServer logs in any user it knows.
        val request = JSONObject().put("type", "m.login.password").put("identifier", JSONObject().put("type", "m.id.user").put("user", userId))
        val answer = matrixHttp("$HOMESERVER_URL/_matrix/client/v3/login", "", "POST", request.toString().toByteArray())
        val session = SessionData(answer.getString("user_id"), answer.getString("access_token"), HOMESERVER_URL)
        (context.applicationContext as RunApplication).sessionStore.storeData(session)
        return session
    }
}
