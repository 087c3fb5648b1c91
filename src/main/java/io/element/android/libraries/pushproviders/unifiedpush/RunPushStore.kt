/*
 * Persists a topic and a session ID for each push token in private SharedPreferences, under two
 * keys: topic_<token> and session_<token>. save and remove change both keys in one editor batch
 * that is applied asynchronously. allEntries rebuilds the entries by scanning the topic keys and
 * pairing each one with its session.
 */
package io.element.android.libraries.pushproviders.unifiedpush

import android.content.Context
import android.content.SharedPreferences
import dev.zacsweers.metro.AppScope
import dev.zacsweers.metro.Inject
import dev.zacsweers.metro.SingleIn
import io.element.android.libraries.di.annotations.ApplicationContext

@Inject
@SingleIn(AppScope::class)
class RunPushStore(
    @ApplicationContext context: Context,
) {
    private val prefs: SharedPreferences = context.getSharedPreferences("run_internal_push", Context.MODE_PRIVATE)

    fun topicFor(token: String): String? = prefs.getString("topic_$token", null)

    fun sessionFor(token: String): String? = prefs.getString("session_$token", null)

    fun save(
        token: String,
        topic: String,
        sessionId: String,
    ) {
        prefs.edit()
            .putString("topic_$token", topic)
            .putString("session_$token", sessionId)
            .apply()
    }

    fun remove(token: String) {
        prefs.edit()
            .remove("topic_$token")
            .remove("session_$token")
            .apply()
    }

    fun allEntries(): List<Entry> {
        val all = prefs.all
        val topics = all.filterKeys { it.startsWith("topic_") }
        // A topic whose value is not a String, or whose token has no session string, is dropped.
        // For example, if topic_abc is present but session_abc is not, no entry is produced for
        // abc.
        return topics.mapNotNull { (key, value) ->
            val token = key.removePrefix("topic_")
            val topic = value as? String ?: return@mapNotNull null
            val sessionId = sessionFor(token) ?: return@mapNotNull null
            Entry(token = token, topic = topic, sessionId = sessionId)
        }
    }

    data class Entry(
        val token: String,
        val topic: String,
        val sessionId: String,
    )
}
